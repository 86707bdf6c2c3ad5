// Stand-in for the PLS parser library's playlist: its tracks in entry order.
package saschpe.android.parser.pls;

import java.util.List;

public class Playlist {
    private final List<Track> tracks;

    Playlist(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public static class Track {
        private final String file;

        Track(String file) {
            this.file = file;
        }

        public String getFile() {
            return file;
        }
    }
}
