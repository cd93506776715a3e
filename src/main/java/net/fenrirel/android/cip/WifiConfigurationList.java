/*
 * Turns a comma-separated argument string into a list of ArgParser entries, and lets callers walk
 * or prune that list through a hand-written iterator. The constructor splits the string and
 * creates parsers one after another. Each parseArgs call gets the current token index and returns
 * the index where the next parser starts, so the loop ends only when that index reaches the token
 * count.
 */
package net.fenrirel.android.cip;

import java.util.ArrayList;
import java.util.Iterator;

public class WifiConfigurationList implements Iterable<ArgParser>  {
    /**
     * Stays null when the string is empty or yields no tokens, and hasNext then reports no
     * elements.
     */
    ArrayList<ArgParser> networks = null;

    public WifiConfigurationList(String networkListString) {
        if(networkListString.length() > 0) {
            String[] networkListTable = networkListString.split(",");
            // split drops trailing empty strings, so an input such as ",," yields zero tokens and
            // no list is created.
            if(networkListTable.length > 0) {
                networks = new ArrayList<ArgParser>();
                int idx = 0;
                while (idx < networkListTable.length) {
                    ArgParser networkParser = new ArgParser();
                    idx = networkParser.parseArgs(idx, networkListTable);
                    networks.add(networkParser);
                }
            }
        }
    }

    @Override
    public Iterator<ArgParser> iterator() {
        // Each iterator has its own cursor, so a new one starts at the first element.
        // Past the end, next returns null.
        return new Iterator<ArgParser>() {
            int cursor = 0;

            @Override
            public boolean hasNext() {
                return (networks!=null) && (cursor < networks.size());
            }

            @Override
            public ArgParser next() {
                ArgParser o = null;
                if(cursor >= 0 && cursor < networks.size()) {
                    o = networks.get(cursor);
                }

                cursor++;
                return o;
            }

            @Override
            public void remove() {
                if(cursor >= 0 && cursor <= networks.size()) {
                    int previous = cursor - 1;
                    networks.remove(previous);
                    // keep the cursor on the element that followed the removed one
                    cursor = previous;
                }
            }
        };
    }
}
