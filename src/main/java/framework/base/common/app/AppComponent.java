package framework.base.common.app;

/**
 * The installed app's version, as its package declares it.
 */
public interface AppComponent {
    String getVersionName();

    int getVersionCode();
}
