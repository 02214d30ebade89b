package util;

/**
 * Hands out the shared helpers the app uses.
 */
public final class ServiceLocator {

    private static final AppLabelProvider LABEL_PROVIDER = new AppLabelProvider();

    private ServiceLocator() {
    }

    public static AppLabelProvider labelProvider() {
        return LABEL_PROVIDER;
    }
}
