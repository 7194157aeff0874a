import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds at most one Player at a time. volume and volumeControl are static, so every MusicPlayer
 * shares them, including one built directly with the constructor instead of through getInstance.
 */
public class MusicPlayer
{
    GameCanvas gameCanvas;
    Player player = null;
    static MusicPlayer instance = null;
    static VolumeControl volumeControl;
    static int volume = 0;
    int currentTrack = -1;
    
    /**
     * Gets the singleton instance of the music player
     * @param gameCanvas The parent game canvas
     * @return The music player instance
     */
    public static MusicPlayer getInstance(GameCanvas gameCanvas) {
        // Lazy and unsynchronized. Once the instance exists, the canvas passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new MusicPlayer(gameCanvas);
        }
        return instance;
    }
    
    /**
     * Prepares looping background music for the given game state (does not start it)
     * @param state The game state identifier
     */
    public void playStateMusic(int state) {
        String musicFile = "";
        
        // Any state other than 0, 1 or 2 leaves the path empty, so loading fails quietly.
        switch (state) {
            case 0: // Main menu
                musicFile = "/" + "mainmenu.mid";
                break;
            case 1: // Battle
                musicFile = "/" + "fight.mid";
                break;
            case 2: // Main menu (alternate)
                musicFile = "/" + "mainmenu.mid";
                break;
        }
        
        // A player already loaded is closed first, so loadPlayer loads this state's file.
        if (player != null) {
            player.close();
            player = null;
        }
        player = loadPlayer(musicFile);
        if (player != null) {
            // A loop count of -1 repeats indefinitely.
            player.setLoopCount(-1);
            
            try {
                // Player requires realize before prefetch. A failure here is swallowed and leaves
                // the player in whatever state it reached.
                player.realize();
                player.prefetch();
            } catch (MediaException e) {}
        }
    }
    
    /**
     * Loads a music player for the specified file
     * @param musicFile The path to the music file
     * @return The loaded player, or existing player if already loaded
     */
    Player loadPlayer(String musicFile) {
        Player loadedPlayer = null;
        
        if (player == null) {
            try {
                // A missing resource gives a null stream, and createPlayer then throws. That
                // exception is swallowed, so the method returns null.
                InputStream inputStream = gameCanvas.midlet.getClass().getResourceAsStream(musicFile);
                loadedPlayer = Manager.createPlayer(inputStream, "audio/midi");
                // The player reads the stream while it realizes and prefetches, so it closes after.
                loadedPlayer.realize();
                loadedPlayer.prefetch();
                inputStream.close();
            } catch (Exception e) {
                // Ignore exceptions
            }
        } else {
            loadedPlayer = player;
        }
        
        return loadedPlayer;
    }
    
    /**
     * Creates a new music player instance
     * @param gameCanvas The parent game canvas
     */
    public MusicPlayer(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }
    
    /**
     * Starts playback of the current player
     */
    public void play() {
        if (player != null) {
            try {
                player.start();
            } catch (MediaException e) {}
        }
    }
    
    /**
     * Stops playback of the current player
     */
    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {}
        }
    }
    
    /**
     * Plays a specific music track
     * @param trackNumber The track number to play (-1 for current/default)
     */
    public void playTrack(int trackNumber) {
        // With the music off, track playback is a no-op.
        if (!GameScreen.musicOn) return;
        
        try {
            // Same track already loaded: just resume it
            if ((trackNumber == -1 || trackNumber == currentTrack) && currentTrack != -1) {
                player.start();
                return;
            }
            
            // Stop and close current player if exists
            if (player != null) {
                // The old player is stopped and closed before a new one is created, so only one
                // player holds audio resources.
                player.stop();
                player.close();
                player = null;
            }
            
            // Determine track to play
            if (trackNumber != -1) {
                // currentTrack is updated before loading; a failed load sets it back to -1.
                currentTrack = trackNumber;
            } else {
                currentTrack = 1;
                trackNumber = currentTrack;
            }
            
            // Select music file based on track number
            String musicFile = "";
            // Tracks 0 and 1 share a file. Any other number leaves the path empty, and the
            // resulting exception is swallowed.
            switch (trackNumber) {
                case 0:
                    musicFile = "/" + "01.mid";
                    break;
                case 1:
                    musicFile = "/" + "01.mid";
                    break;
                case 2:
                    musicFile = "/" + "02.mid";
                    break;
            }
            
            // Create and start new player
            InputStream inputStream = gameCanvas.midlet.getClass().getResourceAsStream(musicFile);
            player = Manager.createPlayer(inputStream, "audio/midi");
            
            if (player != null) {
                player.setLoopCount(-1);
                player.realize();
                player.prefetch();
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
            }
            
            inputStream.close();
            player.start();
            // Each volume step is 25 on VolumeControl's 0–100 scale, so volume 4 gives 100. The
            // level is applied only after start.
            volumeControl.setLevel(volume * 25);
            
        } catch (Exception e) {
            // A failed load or start forgets the track, so the next call loads it again.
            currentTrack = -1;
        }
    }
}
