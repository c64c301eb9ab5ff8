package callbacks;

/**
 * Told by the module selection tree when the module selection changed.
 */
public interface ModuleSelectionController {
    public void refreshSize();
}
