// Stand-in for android.arch.lifecycle.ViewModel (lifecycle-viewmodel, not served by any registry): the base of
// objects kept per activity by ViewModelProviders.
package android.arch.lifecycle;

public abstract class ViewModel {
}
