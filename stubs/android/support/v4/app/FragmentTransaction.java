package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentTransaction, the type that ActionBar.TabListener
 * names. The app's tab listener does not use it, so the tab stand-in hands on none.
 */
public class FragmentTransaction {
}
