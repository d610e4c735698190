package app.res;

/**
 * 资源Res Id(Resource Id Class)
 */
public abstract class ResIds {

    /**
     * This field is public and not final, so any caller can reassign it at runtime.
     */
    public static int stringId = 2131755204;

}
