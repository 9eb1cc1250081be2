// Stand-in for android.arch.lifecycle.ViewModelProvider (lifecycle-viewmodel, not served by any registry): hands
// out one instance per model class for its activity, created with the class's no-argument constructor.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelProvider {

    private final Map<Class<?>, ViewModel> models = new HashMap<>();

    ViewModelProvider() {
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        ViewModel model = models.get(modelClass);
        if (model == null) {
            try {
                // Only no-argument constructors; the library also passes Application.
                model = modelClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            models.put(modelClass, model);
        }
        return modelClass.cast(model);
    }
}
