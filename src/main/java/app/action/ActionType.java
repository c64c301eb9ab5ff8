package app.action;

/**
 * Kind of an action run by an {@link ActionHandler}.
 */
public enum ActionType {
    ExtractArchive, Download, CleanDupFiles
}
