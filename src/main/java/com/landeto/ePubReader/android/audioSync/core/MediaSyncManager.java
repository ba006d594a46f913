/*
 * Plays a media-overlay audio sequence in step with the page text. On creation it asks NativeGlue
 * for the pars at the current CFI, points a MediaPlayer at the first par's audio, and posts the
 * pars' text element IDs on the bus. requestPlaying prepares the player asynchronously, and
 * onPrepared announces readiness. startPlaying seeks to the current par's start offset, plays, and
 * schedules a PlayerTask for the par's length, which moves on to the next par until the sequence
 * ends. A pause records the elapsed time so a resume schedules only the rest, and a bus event can
 * jump to any par by its element ID.
 */
package com.landeto.ePubReader.android.audioSync.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.landeto.ePubReader.android.audioSync.events.InitializeJavaScriptListenersForAudioSync;
import com.landeto.ePubReader.android.audioSync.events.OnCurrentMediaSeqParPlayFinished;
import com.landeto.ePubReader.android.audioSync.events.OnCurrentMediaSeqPlayFinished;
import com.landeto.ePubReader.android.audioSync.events.OnCurrentMediaSeqPlayStarted;
import com.landeto.ePubReader.android.audioSync.events.OnMediaPlayerPreparationComplete;
import com.landeto.ePubReader.android.audioSync.events.OnUpdateMediaSyncButtonUI;
import com.landeto.ePubReader.android.audioSync.events.PlayMediaParAtGivenIndex;
import com.landeto.ePubReader.android.audioSync.models.MediaParObject;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaSyncManager implements MediaPlayer.OnPreparedListener{

    private Context context;
    private static final String TAG = MediaSyncManager.class.getSimpleName();

    /**
     * Pars of the current location; null before any are found and after destroy.
     */
    private MediaParObject[] currentMediaSequence;
    /**
     * Index into currentMediaSequence; PlayerTask moves it one past the last par when the sequence
     * ends.
     */
    private int currentPlayIndex;
    private Timer timer;
    private MediaPlayer mediaPlayer;
    /**
     * Wall-clock millis at which startPlaying last started a par.
     */
    private long startPlayingTime;
    private long lengthPlayedBeforePaused;
    private State state = State.CREATED;

    public MediaSyncManager() {
        this.initialize();
    }

    private void initialize() {
        this.context = ReaderCore.getInstance().getApplicationContext();
        BusProvider.register(this);
        if (timer == null) {
            timer = new Timer();
        }
        // The sequence must be loaded before the player is set up, because the data source comes
        // from the par at currentPlayIndex.
        setMediaSequenceBasedOnCurrentCfi();
        initializeMediaPlayer();
    }

    private void setMediaSequenceBasedOnCurrentCfi() {
        long containerRef = ReaderCore.getInstance().getContainerRef();
        long cfiRef = EpubNavigationHelper.getInstance().getCurrentCfiRef();
        MediaParObject[] mediaSequenceArray = NativeGlue.GetMediaSequenceForLocation(containerRef, cfiRef);
        // When nothing is found, the earlier sequence and index stay unchanged and no listener
        // event is posted.
        if (mediaSequenceArray != null && mediaSequenceArray.length > 0) {
            currentMediaSequence = mediaSequenceArray;
            currentPlayIndex = 0;
            initJSListeners();
        }
    }

    private void initializeMediaPlayer() {
        try {
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            // If no sequence was ever loaded, this array access throws and the catch only prints
            // it, leaving the player with no data source.
            mediaPlayer.setDataSource(context,
                    Uri.parse("file://" + currentMediaSequence[currentPlayIndex].getAudioFilePath()));
            mediaPlayer.setOnPreparedListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initJSListeners() {
        List<String> idList = new ArrayList<>();
        for (int i=0; i< this.currentMediaSequence.length;i++) {
            idList.add(currentMediaSequence[i].getTextElementID());
        }

        BusProvider.post(new InitializeJavaScriptListenersForAudioSync(idList));
    }

    /**
     * Stops the player and reloads the media sequence for the current location.
     */
    public void reset() {
        // The timer is cancelled first so that a pending PlayerTask cannot fire while the player
        // is being stopped and reset.
        killTimer();
        stopAndResetMediaPlayer();
        // initialize registers on the bus again
        BusProvider.unregister(this);
        initialize();
    }

    /**
     * Drops the media sequence, unregisters from the bus and releases the player.
     */
    public void destroy(){
        currentMediaSequence = null;
        BusProvider.unregister(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The player is stopped only while playing and released in every state.
        if (mediaPlayer != null) {
            if (state == State.PLAYING) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            state = State.DESTROYED;
        }
        try {
            super.finalize();
        } catch (Throwable e) {
            e.getLocalizedMessage();
            e.printStackTrace();
        }

    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.state = State.PREPARED;
        BusProvider.post(new OnMediaPlayerPreparationComplete());
    }

    /**
     * Resumes after a pause, otherwise starts preparing the player.
     */
    public void requestPlaying() {
        if (this.state == State.PLAYING) {
            return;
        }
        // A paused player only needs to start again. Any other state goes through prepareAsync,
        // whose IllegalStateException outside the initialized and stopped states is caught here.
        if (this.state == State.PAUSED) {
            this.playAfterUserPause();
        } else {
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void requestPause() {
        this.pausePlayingMedia();
        // Cancelling the timer drops the pending PlayerTask, so the par does not advance while
        // paused; playAfterUserPause schedules a new task.
        this.killTimer();
    }

    /**
     * Plays the current par from its start offset and schedules the move to the next par.
     */
    public void startPlaying() {
        initJSListeners();
        // killTimer nulls the timer after a pause or a jump, so a new one is created here; a
        // cancelled Timer takes no more tasks.
        if (timer == null) {
            timer = new Timer();
        }
        mediaPlayer.seekTo(currentMediaSequence[currentPlayIndex].getAudioStartOffset());
        mediaPlayer.start();
        this.state = State.PLAYING;
        BusProvider.post(new OnUpdateMediaSyncButtonUI(true));

        String elementID = currentMediaSequence[currentPlayIndex].getTextElementID();
        BusProvider.post(new OnCurrentMediaSeqPlayStarted(elementID));

        this.updateStartPlayingTime();
        // The delay is the par length in milliseconds. For example, start 2000 and end 5000 fire
        // the task 3000 ms later, on the Timer's own thread.
        timer.schedule(new PlayerTask(),
                currentMediaSequence[currentPlayIndex].getAudioEndOffset()-currentMediaSequence[currentPlayIndex].getAudioStartOffset());
    }

    /**
     * This method is for resuming after a user pause.
     * Called when state is PAUSED. lengthPlayedBeforePaused AND state is set in pausePlayingMedia().
     */
    public void playAfterUserPause() {
        // After the last par ends, PlayerTask leaves the index equal to the sequence length, so
        // resuming restarts from the first par.
        if (currentPlayIndex >= currentMediaSequence.length) {
            currentPlayIndex = 0;
            startPlaying();
            return;
        }
        mediaPlayer.start();

        state = State.PLAYING;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // A fresh Timer is created because the previous one may already be cancelled and would
        // reject the new task.
        timer = new Timer();

        // This is the remaining time of the current par. With start 2000, end 5000 and 1200 ms
        // played before the pause, the task fires after 1800 ms.
        long newDuration = (currentMediaSequence[currentPlayIndex].getAudioEndOffset()
                -currentMediaSequence[currentPlayIndex].getAudioStartOffset())
                - lengthPlayedBeforePaused;
        if (newDuration < 0) {
            newDuration = 1; // prevent the timer crash caused by a negative delay
        }
        timer.schedule(new PlayerTask(), newDuration);
    }

    /**
     * Pauses the player and sets lengthPlayedBeforePaused AND state.
     */
    private void pausePlayingMedia() {
        mediaPlayer.pause();
        state = State.PAUSED;
        // Elapsed time since startPlaying, which playAfterUserPause subtracts from the par length.
        lengthPlayedBeforePaused = System.currentTimeMillis() - startPlayingTime;
    }

    private void stopAndResetMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            this.state = State.STOPPED;
            BusProvider.post(new OnUpdateMediaSyncButtonUI(false));
            // reset returns the player to its idle state, so initialize can set a new data source.
            mediaPlayer.reset();
        }
    }

    /**
     * For when user jumps to a new par in the MediaSeq
     */
    private void pauseAfterCurrentMediaParPlayFinished() {
        pausePlayingMedia();
        killTimer();
        BusProvider.post(new OnCurrentMediaSeqParPlayFinished());
    }

    /**
     * For when auto playing is done.
     */
    private void pauseAfterCurrentMediaSeqPlayFinished() {
        pausePlayingMedia();
        killTimer();
        BusProvider.post(new OnCurrentMediaSeqPlayFinished());
    }

    public static boolean doesCurrentPageHaveAudioSyncMetaData() {
        long cfiRef = EpubNavigationHelper.getInstance().getCurrentCfiRef();
        MediaParObject[] mediaSequence = NativeGlue.GetMediaSequenceForLocation(
                ReaderCore.getInstance().getContainerRef(),
                cfiRef);
        // Any non-null array counts, including an empty one; the lookup does not depend on any
        // instance's loaded sequence.
        if (mediaSequence != null) {
            return true;
        }

        return false;
    }

    private void killTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void updateStartPlayingTime() {
        startPlayingTime = System.currentTimeMillis();
    }

    /**
     * Runs on the Timer's background thread when the current par's time is up.
     */
    class PlayerTask extends TimerTask {

        @Override
        public void run() {
            pausePlayingMedia();
            currentPlayIndex +=1;
            // next index ready
            if (currentPlayIndex <= currentMediaSequence.length-1) {
                startPlaying();
            } else { // no more index to play
                // The index now equals the sequence length, which playAfterUserPause detects in
                // order to restart at the first par.
                pauseAfterCurrentMediaSeqPlayFinished();
            }
        }
    }

    public enum State {
        CREATED,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    @Subscribe
    public void onPlayMediaParAtGivenIdxEvent(final PlayMediaParAtGivenIndex event) {
        if (currentMediaSequence != null) {
            for (int i=0; i<this.currentMediaSequence.length;i++) {
                // Matches the event value against each par's text element ID rather than a numeric
                // position.
                if (TextUtils.equals(currentMediaSequence[i].getTextElementID(), event.getIndex())) {
                    currentPlayIndex = i;
                    // Pausing and killing the timer first drops the pending task of the par that
                    // was playing, and the bus hears that par finished before the new one starts.
                    // If several pars share the ID, each match restarts playback and the last
                    // match wins.
                    pauseAfterCurrentMediaParPlayFinished();
                    startPlaying();
                }
            }
        }
    }
}
