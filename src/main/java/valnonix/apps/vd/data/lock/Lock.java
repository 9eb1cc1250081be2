package valnonix.apps.vd.data.lock;

/** Holds a shared lock object. */
public final class Lock {
	/** Lock object that all parties can synchronize on. */
	public static final Object LOCK = new Object();
}
