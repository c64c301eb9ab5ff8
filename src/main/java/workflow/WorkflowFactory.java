/*
 * Maps each install type to a freshly constructed workflow, so every call returns a new instance,
 * through a single shared INSTANCE. EnvironmentSetup, and any type not listed, throws a
 * RuntimeException. The factory also holds one Package reference that callers set and read through
 * the shared instance.
 */
package workflow;

import com.ellarel.installer.api.InstallConsts;

public class WorkflowFactory
{
    private com.ellarel.installer.data.Package installPackage;
    private static final WorkflowFactory INSTANCE = new WorkflowFactory();

    public static WorkflowFactory getInstance()
    {
        return INSTANCE;
    }

    public Workflow createWorkflow(InstallConsts.InstallType installType)
    {
        // A null installType makes the enum switch throw NullPointerException before any case is
        // tried.
        switch (installType)
        {
            case Install:
                return new InstallWorkflow();
            case Upgrade:
                return new UpgradeWorkflow();
            case Update:
                return new UpdateWorkflow();
            case Uninstall:
                return new UninstallWorkflow();
            case DownloadOnly:
                return new DownloadOnlyWorkflow();
            case DownloadSelectedProd:
                return new DownloadOnlyWorkflow2();
            case NetworkInstall:
                return new NetworkInstallWorkflow();
            case NetworkUnInstall:
                return new NetworkUninstallWorkflow();
            case EnvironmentSetup:
                throw new RuntimeException("NOT IMPLEMENTED YET!");
            default:
                throw new RuntimeException("NOT IMPLEMENTED YET!");
        }
    }

    public com.ellarel.installer.data.Package getPackage()
    {
        return installPackage;
    }

    /**
     * Overwrites the single Package held by the shared instance, so every reader sees the last
     * value set.
     */
    public void setPackage(com.ellarel.installer.data.Package installPackage)
    {
        this.installPackage = installPackage;
    }
}
