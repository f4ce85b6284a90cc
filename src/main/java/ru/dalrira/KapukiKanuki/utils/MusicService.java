/*
 * A bound service that owns two long-lived MediaPlayer instances: a looping background player
 * created lazily from a resource, and a looping track player for a file. Clients reach the
 * instance through LocalBinder and call its methods directly, and bookMode decides which of the
 * two may play. Each click sound gets a throwaway player. onDestroy releases both long-lived
 * players.
 */
package ru.dalrira.KapukiKanuki.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

import app.support.AppUtils;
import billing.SoundPreferences;
import ru.dalrira.KapukiKanuki.R;

/**
 * Background music (R.raw.music, looping) while the music setting is on, the click sound while the
 * sound setting is on, and a book's own track, which replaces the background music in book mode.
 */
public class MusicService extends Service {

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private MediaPlayer music;
    private MediaPlayer track;
    private boolean bookMode;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public void resumeMusic() {
        // Book mode and the music switch each block background music, and the switch is read again
        // on every call.
        if (bookMode || !SoundPreferences.isMusicOn(this)) {
            return;
        }
        if (music == null) {
            music = MediaPlayer.create(this, R.raw.music);
            // create returns null when the resource cannot be prepared; the field then stays null,
            // so the next call tries again.
            if (music == null) {
                return;
            }
            music.setLooping(true);
        }
        if (!music.isPlaying()) {
            music.start();
        }
    }

    public void pauseAll() {
        if (music != null && music.isPlaying()) {
            music.pause();
        }
        if (track != null && track.isPlaying()) {
            track.pause();
        }
    }

    public void playSound() {
        if (!SoundPreferences.isSoundOn(this)) {
            return;
        }
        MediaPlayer click = MediaPlayer.create(this, R.raw.click);
        if (click != null) {
            // Each click gets its own player, released when the click finishes, so overlapping
            // clicks do not cut each other off.
            click.setOnCompletionListener(MediaPlayer::release);
            click.start();
        }
    }

    /**
     * In book mode the background music stops, so that the book's own track is heard.
     */
    public void toggleMode(boolean bookMode) {
        this.bookMode = bookMode;
        if (bookMode) {
            if (music != null && music.isPlaying()) {
                music.pause();
            }
        } else {
            // Leaving book mode frees the book's track before background music resumes.
            if (track != null) {
                track.release();
                track = null;
            }
            resumeMusic();
        }
    }

    public void playTrack(File file) {
        // Any previous track is released first, even when the new file is missing or music is off,
        // so the old playback always stops.
        if (track != null) {
            track.release();
            track = null;
        }
        if (!file.exists() || !SoundPreferences.isMusicOn(this)) {
            return;
        }
        try {
            track = new MediaPlayer();
            track.setDataSource(file.getPath());
            track.setLooping(true);
            track.prepare();
            // prepare runs synchronously, so an unreadable file throws here; the error is only
            // logged and track ends as null.
            track.start();
        } catch (Exception e) {
            AppUtils.logError(e);
            track = null;
        }
    }

    @Override
    public void onDestroy() {
        if (music != null) {
            music.release();
        }
        if (track != null) {
            track.release();
        }
        super.onDestroy();
    }
}
