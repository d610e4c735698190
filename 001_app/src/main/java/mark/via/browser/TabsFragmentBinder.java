/*
 * Static setter that assigns a ClosedTabsFragment's repository field from outside the fragment.
 */
package mark.via.browser;

import tabs.TabRepository;

public abstract class TabsFragmentBinder {
    public static void setRepository(ClosedTabsFragment fragment, TabRepository value) { fragment.repository = value; }
}
