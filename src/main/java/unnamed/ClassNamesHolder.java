package unnamed;

/**
 * Class names that GameUtils.probeClasses and isListedClass look for on the host: the phone's
 * messaging API, which the SMS purchase needs.
 */
public final class ClassNamesHolder {
    /**
     * These are full class names, as a lookup by name needs.
     */
    public static String[] names = {"javax.wireless.messaging.MessageConnection"};
}
