package base;

/** A screen whose content is the default list of {@link BaseFragment}. */
public class BaseListFragment extends BaseFragment {
}
