/*
 * Tests AudioCacheService against a local HTTP server and real instances of its helper services.
 * The test stands in for Android: started intents are read from the shadow application and passed
 * straight to each helper's onHandleIntent on the test thread, and every other started intent is
 * collected in othersStarted. The server's answer depends only on the path's ending, so the URL
 * suffix chooses between a download and a server error. Each test gives its cache service its own
 * cache file. The controllers are kept so that tearDown can destroy them.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The package prefix, used to build the audio PLAY action.
	 */
	static final String P = "com.teldeto.btsnewsongsfakelove.";

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Started intents for services other than the four helpers, in the order they were started.
	 */
	private final List<Intent> othersStarted = new ArrayList<>();
	private AudioCacheLoader loader;
	private AudioCacheSaver saver;
	private AudioCacheUpdater updater;
	private FileDownloader downloader;
	/**
	 * Every cache service started, kept so tearDown can destroy those still in the list.
	 */
	private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port; base reads it back after the server starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
			byte[] body = (found ? "ID3 fake audio bytes" : "no such file").getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", found ? "audio/mpeg" : "text/html");
			// Paths ending in .mp3 get 200 with the fixed audio bytes; everything else gets 500
			// with a text body.
			exchange.sendResponseHeaders(found ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The helpers are created but never started; runStartedServices calls their handlers
		// directly.
		loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
		saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
		updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The local broadcast manager outlives the test: its receivers go with their services.
		for (ServiceController<AudioCacheService> cache : caches) cache.destroy();
	}

	/**	The host's part: each intent a service started goes to the service it names.	*/
	private void runStartedServices() {
		// The loop keeps reading until nothing is left, so intents started by a helper while it
		// works are followed too.
		for (Intent next; (next = nextStarted()) != null; ) {
			String name = next.getComponent().getClassName();
			// Called on the test thread rather than the IntentService worker, so each intent is
			// handled before the next one is read.
			if (name.equals(AudioCacheLoader.class.getName())) loader.onHandleIntent(next);
			else if (name.equals(AudioCacheSaver.class.getName())) saver.onHandleIntent(next);
			else if (name.equals(AudioCacheUpdater.class.getName())) updater.onHandleIntent(next);
			else if (name.equals(FileDownloader.class.getName())) downloader.onHandleIntent(next);
			else othersStarted.add(next);
		}
	}

	private Intent nextStarted() {
		// The main looper is drained first, so work it had posted can start services before the
		// queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, about 2 s, and returns quietly on timeout, leaving the assertions
		// that follow to fail.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AudioCacheService startCache(String cacheFile) {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		caches.add(controller);
		AudioCacheService cache = controller.get();
		// Whatever changing the file starts is run before the service is returned, so the cache is
		// loaded when the test begins.
		cache.changeCacheFile(cacheFile);
		runStartedServices();
		return cache;
	}

	private Intent download(String url) {
		return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
	}

	@Test
	public void downloadAndPlaySavesTheFileAndFiresTheAutoplayIntent() throws Exception {
		AudioCacheService cache = startCache("download.dat");
		String url = base + "fake_love.mp3";
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		// The autoplay extra holds a PendingIntent that starts AudioService with the PLAY action.
		cache.onStartCommand(download(url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		runStartedServices();

		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertTrue(cache.isInCache(url));
		File file = new File(cache.getCachedPath(url));
		assertEquals("ID3 fake audio bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// AudioService is none of the four helpers, so the autoplay start lands first in
		// othersStarted.
		assertEquals(play.getAction(), othersStarted.get(0).getAction());
		// A track already in the cache is no download: the notification is gone with the last one.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(cache.download(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// The saved cache file loads back into another cache service.
		assertTrue(app.getFileStreamPath("download.dat").exists());
		AudioCacheService.putCache("download.dat", null);
		AudioCacheService reloaded = startCache("download.dat");
		assertTrue(reloaded.isInCache(url));
		assertEquals(file.getPath(), reloaded.getCachedPath(url));

		// A delete removes the file and the flag.
		reloaded.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
		// The delete finishes off the test thread, so the test polls before checking the file.
		await(() -> !reloaded.isInCache(url));
		assertFalse(file.exists());
		assertFalse(reloaded.isInCache(url));
	}

	@Test
	public void aMergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
		// Writes a cache file with one downloaded entry, standing for another cache file to be
		// merged.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setFilename("http://example.invalid/a.mp3", "a.mp3");
		other.setDownloaded("http://example.invalid/a.mp3", true);
		other.setState("http://example.invalid/a.mp3", CacheItem.CacheState.DOWNLOADED);
		other.write(app, "Audio322175_cache.dat");
		AudioCacheService cache = startCache("merged.dat");
		cache.requestMerge("Audio322175_cache.dat");
		runStartedServices();
		assertTrue(cache.isInCache("http://example.invalid/a.mp3"));
		// Deleting the merged file happens after the merge itself, so the test waits for it.
		await(() -> !app.getFileStreamPath("Audio322175_cache.dat").exists());
		assertFalse(app.getFileStreamPath("Audio322175_cache.dat").exists());
		// A file merged once is not asked for again.
		cache.requestMerge("Audio322175_cache.dat");
		// Nothing was started by the second request.
		assertEquals(null, nextStarted());

		// A delete still running when the service is destroyed removes the file.
		File file = new File(cache.getCachedPath("http://example.invalid/a.mp3"));
		// An empty file at the cached path gives the delete something to remove.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		assertTrue(cache.deleteCached("http://example.invalid/a.mp3"));
		// Removing the controller from the list keeps tearDown from destroying it a second time.
		caches.remove(0).destroy();
		await(() -> !file.exists());
		// A short wait and another drain after the file is gone let any work still posted run
		// before the last check.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
	}

	@Test
	public void aCancelAndAServerErrorEndTheDownload() throws Exception {
		AudioCacheService cache = startCache("cancel.dat");
		String url = base + "cancelled.mp3";
		assertTrue(cache.download(url));
		cache.cancelDownload(url);
		// The first started intent is the download and the second is the one cancelDownload sent.
		Intent downloadIntent = nextStarted();
		// The cancel goes through onStartCommand before the download is handled directly, so it is
		// already known when the download runs.
		downloader.onStartCommand(nextStarted(), 0, 2);
		downloader.onHandleIntent(downloadIntent);
		runStartedServices();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);

		String missing = base + "missing.wav";
		// The .wav path makes the server answer 500, so the download ends in the ERROR state and
		// the URL never enters the cache.
		cache.onStartCommand(download(missing), 0, 3);
		runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
		assertFalse(cache.isInCache(missing));
	}
}
