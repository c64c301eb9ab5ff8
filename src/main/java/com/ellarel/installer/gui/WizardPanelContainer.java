/*
 * A CardLayout container that holds the wizard panels in the order they are added, each under its
 * title key as the card name. currentIndex tracks the panel being shown. Moving forward or back
 * deactivates the outgoing panel, activates the incoming one, and pushes the Next/Previous enabled
 * state to the WizardNavigationListener. Panels marked as skipped are passed over by jumping to a
 * card by its key. setPanelSkipped changes the skip flag of a panel found by its ref key.
 */
package com.ellarel.installer.gui;

import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Container for wizard panels. Allows showing only one panel at a time.
 */
public class WizardPanelContainer extends ColoredPanel
{
	private static final Logger logger = LogUtils.getLogger(WizardPanelContainer.class.getName());

	private static final long serialVersionUID = 1L;

	/**
	 * List order must match card order, because cardLayout.next/previous are paired with moving
	 * currentIndex by one.
	 */
	private final List<BasePanel> panels;
	private int currentIndex = 0;
	private final CardLayout cardLayout;
	private final WizardNavigationListener navigationListener;
	private BasePanel currentPanel;

	public WizardPanelContainer(WizardNavigationListener navigationListener)
	{
		cardLayout = new CardLayout(0, 0);
		setLayout(cardLayout);

		setBorder(null);
		panels = new ArrayList<BasePanel>();

		this.navigationListener = navigationListener;
	}

	public void addPanel(BasePanel panel)
	{
		// A duplicate panel (by equals) is ignored with a warning, which keeps the list and the
		// cards aligned.
		if(panels.contains(panel))
		{
			logger.warn(panel.getTitleKey() + " already in list of panels, ignoring");
		}
		else
		{
			panels.add(panel);
			add(panel, panel.getTitleKey().getKey());
		}
	}

	// moves currentIndex past skipped panels; restores it when running off the end
	private String findNavigablePanelKey(boolean next)
	{
		// Walks in the given direction, deactivating each skipped panel, and stops at the first
		// panel that is not skipped, leaving currentIndex on it. For example, with 5 panels where
		// panels 3 and 4 are skipped, going forward from 3 reaches index 5 and ends the loop; the
		// index is then restored to 3 and null is returned.
		String nextKey = null;
		int savedIndex = currentIndex;
		
		while(currentIndex >= 0 && currentIndex < panels.size())
		{
			BasePanel current = panels.get(currentIndex);
			if(current.isSkip())
			{
				current.deactivate();
				
				if(next)
				{
					currentIndex++;
				}
				else
				{
					currentIndex--;
				}
				nextKey = null;
			}
			else if(current != null)
			{
				if(currentIndex >= panels.size())
				{
					currentIndex = panels.size()-1;
				}
				else if(currentIndex < 0)
				{
					currentIndex = 0;
				}
				
				nextKey = current.getTitleKey().getKey();
				break;
			}
		}
		
		if(currentIndex >= panels.size() || currentIndex < 0)
		{
			currentIndex = savedIndex;
		}
		
		return nextKey;
	}
	
	public void showNextPanel()
	{
		// Advances only when the current panel reports isSkip or isCancelAllowed; otherwise
		// nothing changes.
		if(getCurrentPanel().isSkip() || getCurrentPanel().isCancelAllowed())
		{
			// On the last panel, Next is disabled and the index stays where it is.
			if(currentIndex + 1 >= panels.size())
			{
				navigationListener.setNextEnabled(false);
				return;
			}

			currentIndex++;

			// Next is enabled whenever any panel follows, whether or not it is skipped.
			navigationListener.setNextEnabled(currentIndex + 1 < panels.size());

			currentPanel = panels.get(currentIndex);

			if(currentPanel.isSkip())
			{
				// The wizard jumps by key because cardLayout.next would land on the skipped card.
				String key = findNavigablePanelKey(true);
				if(key != null)
				{
					currentPanel = panels.get(currentIndex);
					cardLayout.show(this, key);
					currentPanel.activate();
					return;
				}
				else
				{
					// If every later panel is skipped, the index is restored and the code below
					// shows the panel at currentIndex as an ordinary step.
					logger.error("Dude! what is going on here!");
				}
			}
			
			if(currentPanel != null)
			{
				// Deactivates the outgoing panel; cardLayout.next moves one card forward, matching
				// the incremented index.
				panels.get(currentIndex - 1).deactivate();
				cardLayout.next(this);

				navigationListener.setPreviousEnabled(true);
	
				currentPanel.activate();
			}
		}
	}

	public void showCurrentPanel()
	{
		// Brings the visible card back in line with currentIndex, by its key.
		currentPanel = panels.get(currentIndex);
		cardLayout.show(this, currentPanel.getTitleKey().getKey());
		
		currentPanel.activate();
	}

	public void showPreviousPanel()
	{
		// On the first panel, nothing happens.
		if((currentIndex - 1) >= 0)
		{
			currentPanel.deactivate();

			currentIndex--;

			navigationListener.setPreviousEnabled(currentIndex - 1 >= 0);
			navigationListener.setNextEnabled(currentIndex + 1 < panels.size());

			currentPanel = panels.get(currentIndex);
			
			if(currentPanel != null)
			{
				if(currentPanel.isSkip())
				{
					String key = findNavigablePanelKey(false);
					if(key != null)
					{
						currentPanel = panels.get(currentIndex);
						cardLayout.show(this, key);
						currentPanel.activate();
						return;
					}
					else
					{
						logger.error("Dude! what is going on here!");
					}
				}
				
				// cardLayout.previous moves one card back, matching the decremented index.
				panels.get(currentIndex + 1).deactivate();
				cardLayout.previous(this);

				currentPanel.activate();
			}
		}
	}

	public BasePanel getCurrentPanel()
	{
		return panels.get(currentIndex);
	}

	public void showFirstPanel()
	{
		// Only activates panel 0; CardLayout already shows the first card that was added.
		panels.get(0).activate();
	}

	public void setPanelSkipped(String key, boolean skip)
	{
		// Only the first panel whose ref key matches is changed; an unknown key changes nothing.
		for(BasePanel panel: panels)
		{
			if(panel.getRefKey2().equals(key))
			{
				panel.setSkip(skip);
				break;
			}
		}
	}
}
