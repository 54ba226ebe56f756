// Stand-in for the host platform's data provider listener of a bill list (kd.bos).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
