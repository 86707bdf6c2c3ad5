// Stand-in for the PLS parser library: reads "[playlist]" text with FileN, TitleN, LengthN, NumberOfEntries and Version lines.
package saschpe.android.parser.pls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistParser {
    private static final Pattern ENTRY = Pattern.compile("(?i)(File|Title|Length)(\\d+)\\s*=\\s*(.*)");
    private static final Pattern SETTING = Pattern.compile("(?i)(NumberOfEntries|Version)\\s*=.*");

    // Tracks come in entry-number order; titles and lengths are read but not kept.
    public static Playlist parse(String text) throws IOException {
        Map<Integer, Playlist.Track> tracks = new TreeMap<>();
        boolean header = false;
        for (String line : text.split("\\r?\\n|\\r")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            if (!header) {
                if (!line.equalsIgnoreCase("[playlist]")) throw new IOException("Not a PLS playlist: " + line);
                header = true;
                continue;
            }
            Matcher entry = ENTRY.matcher(line);
            if (entry.matches()) {
                if (entry.group(1).equalsIgnoreCase("File")) {
                    tracks.put(Integer.valueOf(entry.group(2)), new Playlist.Track(entry.group(3).trim()));
                }
            } else if (!SETTING.matcher(line).matches()) {
                throw new IOException("Bad PLS line: " + line);
            }
        }
        if (!header) throw new IOException("Empty PLS playlist");
        return new Playlist(new ArrayList<>(tracks.values()));
    }
}
