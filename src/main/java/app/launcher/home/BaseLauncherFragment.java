package app.launcher.home;

import androidx.fragment.app.Fragment;

/**
 * Base of the launcher's fragments.
 */
public abstract class BaseLauncherFragment extends Fragment {
}
