// Stand-in for android.arch.lifecycle.ViewModelProviders (lifecycle-extensions, whose viewmodel dependency is not
// served by any registry): one ViewModelProvider per activity, dropped when the activity is collected.
package android.arch.lifecycle;

import android.support.v4.app.FragmentActivity;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProviders {

    private static final Map<FragmentActivity, ViewModelProvider> PROVIDERS = new WeakHashMap<>();

    public static synchronized ViewModelProvider of(FragmentActivity activity) {
        // Recreated activities get new models, unlike the library.
        ViewModelProvider provider = PROVIDERS.get(activity);
        if (provider == null) {
            provider = new ViewModelProvider();
            PROVIDERS.put(activity, provider);
        }
        return provider;
    }
}
