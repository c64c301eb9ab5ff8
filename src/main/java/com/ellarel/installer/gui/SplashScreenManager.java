/*
 * Created eagerly as a singleton. When the JVM shows a splash screen, it starts a daemon thread
 * that redraws a status message followed by a spinning character (| / - \) every 200 ms near the
 * bottom-right corner. If there is no splash screen, no graphics are created and no thread is
 * started. setMessage changes the text the thread draws next, and closeSplash stops the loop,
 * closes the splash and logs the startup time.
 */
package com.ellarel.installer.gui;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SplashScreen;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Controller for Java's splash screen to draw loading status
 */
public class SplashScreenManager
{
	private SplashScreen splashScreen;
	/**
	 * Built during class initialization, so the splash lookup and the animation thread start the
	 * first time this class is used.
	 */
	private static final SplashScreenManager instance = new SplashScreenManager();
	private Thread animationThread;
	private boolean running = true;
	private String message;
	private Graphics2D graphics;
	private int messageX;
	private int messageY;
	/**
	 * The reference point for the startup time that closeSplash logs.
	 */
	private long startTime = System.currentTimeMillis();

	private SplashScreenManager()
	{
		splashScreen = SplashScreen.getSplashScreen();

		if(splashScreen != null)
		{
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SPLASH_LOAD_MSG, false);

			// The text is anchored 90 px in from the right edge, with its baseline 5 px above the
			// bottom.
			messageX =  splashScreen.getSize().width - 90;
			messageY =  splashScreen.getSize().height - 5;

			graphics = splashScreen.createGraphics();

			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			graphics.setFont(new JLabel().getFont().deriveFont(8f));
			graphics.setComposite(AlphaComposite.Clear);  
			graphics.fillRect(messageX - 10, messageY - 10, 200, 400);  
			graphics.setPaintMode();
			graphics.setColor(Color.WHITE.darker());

			animationThread = new Thread("SPLASH_LOAD_MESSAGE")
			{
				@Override
				public void run()
				{
					int index = 0;

					int ch = '|';
					while(running)
					{
						if(message != null)
						{
							// index cycles through 0 to 3. At 4, the default case draws '|' and
							// resets index to 0, and the increment below makes it 1, so the
							// sequence continues | / - \ | / without a repeated frame.
							switch(index)
							{
							case 0:
								ch = '|';
								break;
							case 1:
								ch = '/';
								break;
							case 2:
								ch = '-';
								break;
							case 3:
								ch = '\\';
								break;
							default:
								ch = '|';
								index = 0;
								break;
							}

							index++;

							String drawMsg = message + " " + (char)ch;
							
							try
							{
								if(running && (splashScreen != null))
								{

									graphics.setComposite(AlphaComposite.Clear);  
									// The whole splash area is cleared each frame so that the
									// previous text does not remain.
									graphics.fillRect(0, 0, splashScreen.getSize().width , splashScreen.getSize().height);  
									graphics.setPaintMode();
									
									graphics.setColor(Color.WHITE.darker());

									graphics.drawString(drawMsg, messageX - measureMessageWidth(drawMsg), messageY);

									splashScreen.update();
								}
							}
							catch (Throwable ignore)
							{
								// Any drawing failure stops the animation loop.
								running = false;
							}
						}

						try 
						{ 
							sleep(200); 
						} 
						catch (InterruptedException ignore) 
						{
							//ignore
						}
					}
				}
			};

			animationThread.setDaemon(true);
			animationThread.start();
		}
	}

	public static SplashScreenManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns the width of the text plus "..." minus 80, which sets how far left of messageX the
	 * text starts. For example, a computed width of 150 gives 70, so the text starts at messageX -
	 * 70.
	 */
	private int measureMessageWidth(String text)
	{
		 FontMetrics fontMetric =  graphics.getFontMetrics(graphics.getFont());
		 
		 int width = SwingUtilities.computeStringWidth(fontMetric, text+"...");
		 
		 width -= 80;
		 
		 return width;
	}

	public void closeSplash()
	{
		long splashClosed = System.currentTimeMillis();
		// Integer division reports whole seconds since the instance was created.
		LogUtils.getLogger("com.ellarel.installer.gui.XSplashScreen").info("Started in: " + (splashClosed - startTime) / 1000 + " Sec");
		
		running = false;
		try
		{
			// With no splash screen, splashScreen is null and the exception is swallowed by the
			// catch below.
			splashScreen.close();
			splashScreen = null;
			
			if(animationThread != null)
			{
				// The interrupt wakes the thread from its sleep so that it sees running == false
				// sooner.
				animationThread.interrupt();
			}
		}
		catch (Throwable ignore)
		{
			//ignore
		}
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
