/*
 * Plays episodes through PlayerManager and CustomAppPlayerService on Robolectric's main looper and
 * checks the loading and playback states, the stream each start opens, the position, audio focus
 * and the foreground notification. setUp gives ShadowMediaPlayer a 5 s preroll for episode 104 and
 * a provider that answers every other source with _content and records it. Bus events are
 * flattened into strings in _events so that tests can assert their order. The helpers _play, _send
 * and _idle move the looper on, and almost every step waits through them, because the service and
 * the media player answer only through posted work.
 */
package com.telmezo.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.telmezo.TestSupport;
import com.telmezo.custom.player.CustomAppPlayerService;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's PlayerManager driving CustomAppPlayerService. The test plays the system's part: it
 * creates the service, connects it to the manager's binding and hands it the started intents;
 * ShadowMediaPlayer plays the media URLs that the API stand-in hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

	/**
	 * Base of every media URL: _stream appends "episodes/<id>.mp3?offset=<ms>", so an entry in
	 * _streams shows which episode a start opened and at what position.
	 */
	private static final String MEDIA = "http://127.0.0.1:8765/media/";

	@Rule public TestSupport support = new TestSupport();

	private final List<String> _events = new ArrayList<String>();
	/**
	 * Each source the provider was asked for, in order, so get(1) is the second stream opened: a
	 * resume, a seek or the next episode.
	 */
	private final List<DataSource> _streams = new ArrayList<DataSource>();
	/**
	 * Not final: a test may swap it before playing, and the provider returns whatever is current
	 * at that moment. MediaInfo(600000, 50) is a 600 s stream that takes 50 ms to prepare.
	 */
	private MediaInfo _content = new MediaInfo(600000, 50);
	private Application _app;
	private CustomAppPlayerService _service;
	private PlayerManager _player;

	@Before
	public void setUp() {
		_app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "prerolls/104.mp3"), new MediaInfo(5000, 50));
		// Every source without its own MediaInfo lands here and is recorded before it is answered.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			_streams.add(source);
			return _content;
		});
		_service = TestSupport.connectPlayerService();
		_player = Managers.getManager(PlayerManager.class);
		// EventBus of this package finds subscriber methods named onEvent by name, which is why
		// the two handlers below are public and carry no annotation.
		EventBus.getDefault().register(this);
	}

	/**
	 * Gives entries such as "LOADING 104", or "UNLOADED null" once no episode is held.
	 */
	public void onEvent(PlayerLoadingChangeEvent event) {
		_events.add(event.getState() + " " + (event.getEpisode() != null ? event.getEpisode().getEpisodeId() : null));
	}

	public void onEvent(PlayerPlaybackChangeEvent event) {
		_events.add(event.getState().toString());
	}

	/**
	 * Episode 104 has the 5 s preroll: during it the position stays 0, because the preroll's time
	 * is not the episode's.
	 */
	@Test
	public void playLoadsTheEpisodeThenPlaysPrerollAndContentInTheForeground() {
		_play(new Episode(104));
		assertEquals("Episode 4: Compilers for everyone", _player.getCurrentEpisode().getTitle());
		assertTrue(_events.toString(), _events.indexOf("LOADING 104") < _events.indexOf("LOADED 104"));
		assertTrue(_events.contains("PLAYING"));
		assertNotNull(shadowOf(_service).getLastForegroundNotification());
		// The preroll (5 s) plays first; its time is not the episode's.
		assertEquals(0, _player.getCurrentPosition());
		_idle(6000);
		assertEquals(PlaybackState.PLAYING, _player.getPlaybackState());
		int position = _player.getCurrentPosition();
		// After 6 s of looper time the preroll is over and the content has run for a while, so its
		// own clock sits between 1 and 6 s.
		assertTrue("" + position, position >= 1000 && position < 6000);
		// The content stream is opened once, at offset 0, and no other source reaches the
		// provider.
		assertEquals(Arrays.asList(_stream(104, 0)), _streams);
	}

	/**
	 * With no preroll the content starts at once: 500 ms of looper time, less the 50 ms prepare,
	 * leaves at least 400 ms played.
	 */
	@Test
	public void episodeWithoutPrerollGoesStraightToTheContent() {
		_play(new Episode(103));
		_idle(500);
		assertTrue(_player.getCurrentPosition() >= 400);
	}

	@Test
	public void stopThenPlayResumesAtThePosition() {
		_play(new Episode(103));
		_idle(3000);
		_player.stop();
		// stop() only starts an intent; the service acts once it is delivered.
		_send(null);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		assertNull(shadowOf(_service).getLastForegroundNotification());
		int position = _player.getCurrentPosition();
		_idle(2000);
		assertEquals(position, _player.getCurrentPosition());

		// Playing again opens a new stream at the kept position instead of restarting at 0, as
		// _streams.get(1) shows.
		_player.play();
		_send(PlaybackState.PLAYING);
		assertEquals(_stream(103, position), _streams.get(1));
		assertTrue(_player.getCurrentPosition() >= position);
	}

	/**
	 * The stream is only 3 s long. Ended 3 s into the episode, playback stops at 3000. Seeked to 3
	 * s before 1984000, the same stream ends at 1984000. Either way it ends STOPPED with no
	 * foreground notification.
	 */
	@Test
	public void endedNearTheEndStopsWhileAnEarlyEndedIsAnError() {
		_content = new MediaInfo(3000, 50);
		_play(new Episode(103));
		_idle(4000);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		assertEquals(3000, _player.getCurrentPosition());
		assertNull(shadowOf(_service).getLastForegroundNotification());

		// The seek opens a stream whose offset is 1981000, and the position reads from there.
		_player.seek(1984000 - 3000);
		_send(PlaybackState.PLAYING);
		_idle(4000);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		assertEquals(1984000, _player.getCurrentPosition());
		assertNull(shadowOf(_service).getLastForegroundNotification());
	}

	/**
	 * Opening the stream at offset 0 throws, so playback never reaches PLAYING; _play would wait
	 * for it forever, hence the direct play().
	 */
	@Test
	public void streamUrlErrorEndsStopped() {
		ShadowMediaPlayer.addException(_stream(103, 0), new IOException("unreachable"));
		_player.play(new Episode(103));
		_send(null);
		TestSupport.idleUntil(() -> _events.contains("STOPPED"));
		assertFalse(_events.contains("PLAYING"));
		assertNull(shadowOf(_service).getLastForegroundNotification());
	}

	@Test
	public void transientFocusLossPausesUntilGainAndFullLossStops() {
		_play(new Episode(103));
		// The listener PlayerManager handed with its last focus request; calling it acts as the
		// system's focus changes.
		AudioManager.OnAudioFocusChangeListener focus =
			shadowOf((AudioManager) _app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss halts playback but keeps the foreground notification, so that the gain
		// below can resume it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		assertNotNull(shadowOf(_service).getLastForegroundNotification());
		int position = _player.getCurrentPosition();
		// The resume opens a second stream at the position held at the loss.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		TestSupport.idleUntil(() -> _player.getPlaybackState() == PlaybackState.PLAYING);
		assertEquals(_stream(103, position), _streams.get(1));

		// A full loss drops the notification, and a later gain does not restart playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(shadowOf(_service).getLastForegroundNotification());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		_idle(1000);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());

		// The user's stop during a transient loss: no resume on gain, nothing kept.
		_player.play();
		_send(PlaybackState.PLAYING);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		_player.stop();
		_send(null);
		assertNull(shadowOf(_service).getLastForegroundNotification());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		_idle(1000);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());

		// A full loss during a transient one: nothing kept either.
		_player.play();
		_send(PlaybackState.PLAYING);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(shadowOf(_service).getLastForegroundNotification());
	}

	/**
	 * The service is destroyed by hand, as the system would; the focus it gives back is abandoned
	 * with the service itself as the listener.
	 */
	@Test
	public void destroyingTheServiceStopsPlaybackAndGivesBackFocus() {
		_play(new Episode(103));
		_service.onDestroy();
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		assertNull(shadowOf(_service).getLastForegroundNotification());
		assertEquals(_service,
			shadowOf((AudioManager) _app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void nativePlayerPlaysOnAfterStopAndStaysIdleAfterRelease() {
		// One-slot array so that the create listener can hand out the shadow of the player it
		// builds.
		final ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> // calls out of state fail, as on a device
			(media[0] = shadow).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Uses NativeAudioPlayer without PlayerManager or the service.
		final NativeAudioPlayer player = new NativeAudioPlayer(_app, MEDIA + "episodes/103.mp3", false);
		player.prepare();
		TestSupport.idleUntil(() -> player.getState() == AudioPlayer.State.READY_TO_PLAY);
		player.play();
		_idle(1000);
		// stop() followed by play() must continue from the stopped position, with the clock moving
		// on.
		player.stop();
		int position = player.getCurrentPosition();
		player.play();
		_idle(1000);
		assertEquals(AudioPlayer.State.PLAYING, player.getState());
		assertTrue(player.getCurrentPosition() > position);

		// Release, prepare, prepared, release: the READY_TO_PLAY posted in between runs during the
		// idle below and must leave the released player IDLE.
		player.release();
		player.prepare();
		media[0].invokePreparedListener(); // its READY_TO_PLAY is posted, then the player is released
		player.release();
		_idle(100);
		assertEquals(AudioPlayer.State.IDLE, player.getState());
	}

	/**
	 * Playing another episode stops and unloads the current one before loading the new one, in
	 * that order, and starts it at offset 0, not at the old position.
	 */
	@Test
	public void playingAnotherEpisodeResetsToIt() {
		_play(new Episode(103));
		_idle(2000);
		_events.clear();
		_play(new Episode(102));
		assertEquals(Arrays.asList("STOPPED", "UNLOADED null", "LOADING 102"), _events.subList(0, 3));
		assertEquals(102, _player.getCurrentEpisode().getEpisodeId());
		assertEquals(_stream(102, 0), _streams.get(1));
	}

	@Test
	public void liveEpisodeFeedsTheWaveform() {
		final Episode[] live = new Episode[1];
		// Loads episode 105 through the API first, so that the Episode played is the one the
		// server returned.
		Managers.getManager(ApiManager.class).getEpisode(105).notify(new ApiCallbackBase<Episode>() {
			@Override
			public void onSuccess(Episode episode) { live[0] = episode; }
		});
		TestSupport.idleUntil(() -> live[0] != null);
		_play(live[0]);
		// Waits until the waveform provider has gathered points from the playing episode.
		TestSupport.idleUntil(() -> ! _player.getWaveformProvider().getPoints().isEmpty());
	}

	/** Plays the episode through the app's PlayerManager until it is LOADED and PLAYING. */
	private void _play(Episode episode) {
		_player.play(episode);
		// null: the wait below checks loading and playback state together.
		_send(null);
		TestSupport.idleUntil(() -> _player.getLoadingState() == LoadingState.LOADED
			&& _player.getPlaybackState() == PlaybackState.PLAYING);
	}

	/** Hands the intents PlayerManager started to the service; then waits for the state, if any. */
	private void _send(final PlaybackState state) {
		TestSupport.deliverStartedServices(_service);
		// Without a state, the caller expects none or waits on its own, as in the stop and error
		// tests.
		if( state != null )
			TestSupport.idleUntil(() -> _player.getPlaybackState() == state);
	}

	/**
	 * For example _stream(103, 3000) gives MEDIA + "episodes/103.mp3?offset=3000".
	 */
	private static DataSource _stream(int episodeId, int offset) {
		return DataSource.toDataSource(MEDIA + "episodes/" + episodeId + ".mp3?offset=" + offset);
	}

	/**
	 * Moves the main looper's clock on by ms and runs whatever falls due; the shadow player's
	 * position follows this clock.
	 */
	private static void _idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
