// Stand-in for the platform's miuix ListFragment: a Fragment whose view holds a ListView with id android.R.id.list.
package miuix.appcompat.app;

import android.view.View;
import android.widget.ListView;

public class ListFragment extends Fragment {
    public ListView getListView() {
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        View list = root.findViewById(android.R.id.list);
        if (!(list instanceof ListView)) {
            throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
        }
        return (ListView) list;
    }
}
