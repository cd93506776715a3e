package net.fenrirel.android.cip;

public class ArgParser
{
    public static final String WILDCARD = "**all**";

    public String first = "";
    public String second = "";
    public String third = "";

    /**
     * Reads up to three arguments starting at configindex and returns the index after the last one
     * read. "**all**" stops further reading. For example, {"a","**all**","x"} from 0 gives first
     * "a" and second "**all**", leaves third as "", and returns 2. Fields that are not read keep
     * their previous values.
     */
    public int parseArgs(int configindex, String[] args)
    {

        if (configindex < args.length)
        {
            first = args[configindex++];
        }
        // wildcard on the first parameter -> rest not used
        if (!first.equals(WILDCARD) && configindex < args.length)
        {
            second = args[configindex++];
        }
        // wildcard on the second parameter -> rest not used
        if (!first.equals(WILDCARD) && !second.equals(WILDCARD) && configindex < args.length)
        {
            third = args[configindex++];
        }
        return configindex;
    }
}
