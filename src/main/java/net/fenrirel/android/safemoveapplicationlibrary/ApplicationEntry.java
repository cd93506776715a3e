/*
 * Pairs an application name with its package entries; the list starts out empty.
 */
package net.fenrirel.android.safemoveapplicationlibrary;

import java.util.ArrayList;
import java.util.List;

public class ApplicationEntry
{
    public String name;
    public List<PackageEntry> packages = new ArrayList<>();
}
