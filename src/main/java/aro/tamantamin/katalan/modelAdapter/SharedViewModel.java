package aro.tamantamin.katalan.modelAdapter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Shared by the fragments of one activity: a new value tells every observer that the stars
 * changed, and each reloads from preferences.
 */
public class SharedViewModel extends ViewModel {
    private final MutableLiveData<Item> changedItem = new MutableLiveData<>();

    public LiveData<Item> getChangedItem() {
        return changedItem;
    }

    public void setChangedItem(Item item) {
        // setValue must run on the main thread; an observer that starts later still receives the
        // last item.
        changedItem.setValue(item);
    }
}
