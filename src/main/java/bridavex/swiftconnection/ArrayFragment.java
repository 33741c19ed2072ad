/*
 * Fragment whose factories put num and key into its argument bundle, with key 0 when only num is
 * given.
 */
package bridavex.swiftconnection;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ArrayFragment extends Fragment {
    int mNum;
    int mkey;

    /**
     * Same as the two-argument factory with key 0.
     */
    static ArrayFragment newInstance(int num) {
        ArrayFragment f = new ArrayFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("key", 0);
        f.setArguments(args);
        return f;
    }
    static ArrayFragment newInstance(int num, int key) {
        ArrayFragment f = new ArrayFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("key", key);
        f.setArguments(args);
        return f;
    }
}
