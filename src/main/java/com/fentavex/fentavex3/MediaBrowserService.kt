/*
 * Runs a media browser service that owns one MediaSessionCompat and a foreground playback
 * notification whose buttons come back as media button intents through onStartCommand into the
 * session callback. Other code registers that callback with setCallback, pushes state and title
 * through updatePlayback, then calls startPlaybackForeground to post the notification and activate
 * the session. The session and notification builder are lateinit fields assigned in onCreate, so
 * every other method depends on onCreate having run. The shared instance is set in onCreate and
 * cleared in onTaskRemoved, which also stops playback through the callback and releases the
 * session.
 */
package com.fentavex.fentavex3

import app.script.FentavexUtil
import com.fentavex.fentavex3free.R
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

/**
 * Foreground service + MediaSession: lock-screen controls and headset media buttons are routed
 * through the session callback set with [setCallback].
 */
class MediaBrowserService : MediaBrowserServiceCompat() {

	/**
	 * Null before onCreate and after onTaskRemoved; releaseSession alone does not clear it.
	 */
	companion object {
		/** Shared service instance. */
		@JvmField
		var instance : MediaBrowserService? = null
	}

	private object NotificationIds {
		/**
		 * Used only on API 26+, where the channel is registered under this id.
		 */
		const val CHANNEL_ID = "playback"
		/**
		 * Every startForeground call reuses this id, so a later call replaces the same
		 * notification instead of adding another.
		 */
		const val NOTIFICATION_ID = 1
	}

	private lateinit var mMediaSession: MediaSessionCompat
	/**
	 * Null until setCallback runs; kept so onTaskRemoved can call onStop on it.
	 */
	private var mCallback: MediaSessionCompat.Callback? = null
	/**
	 * Built once in onCreate and reused by every buildNotification call.
	 */
	private lateinit var mNotificationBuilder: NotificationCompat.Builder
	private val binder = LocalBinder()

	inner class LocalBinder : Binder() {
		fun getService(): MediaBrowserService = this@MediaBrowserService
	}

	/**
	 * Media session for external controllers.
	 */
	private fun initMediaSession() {
		// The session stays inactive until startPlaybackForeground sets isActive.
		mMediaSession = MediaSessionCompat(baseContext, "Script Fentavex")
	}

	/**
	 * Ongoing playback notification whose transport actions are delivered as media button events.
	 */
	private fun buildNotification(
		builder: NotificationCompat.Builder,
		mediaSession: MediaSessionCompat
	): Notification {
		// The title comes from the metadata set by updatePlayback; before that call the metadata
		// is null and the notification has no title.
		builder.setContentTitle(mediaSession.controller.metadata?.description?.title)
		builder.setLargeIcon(
			BitmapFactory.decodeResource(
				MyApp.instance.resources,
				R.drawable.ic_launcher_96
			)
		)
		builder.setSmallIcon(R.drawable.ic_launcher_96)
		builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
		builder.setOngoing(true)
		builder.setOnlyAlertOnce(true)
		// This is the session activity that startPlaybackForeground sets just before building.
		builder.setContentIntent(mediaSession.controller.sessionActivity)

		// Dismissing the notification sends an ACTION_STOP media button intent addressed to
		// MediaButtonReceiver.
		builder.setDeleteIntent(
			MediaButtonReceiver.buildMediaButtonPendingIntent(
				MyApp.instance,
				ComponentName(MyApp.instance, MediaButtonReceiver::class.java),
				PlaybackStateCompat.ACTION_STOP
			)
		)

		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

		// The builder is kept from onCreate, so the actions of an earlier build are dropped first.
		builder.clearActions()
		builder.addAction(
			NotificationCompat.Action(
				R.drawable.previous,
				getString(R.string.media_notif_action_previous),
				MediaButtonReceiver.buildMediaButtonPendingIntent(
					this@MediaBrowserService,
					PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				)
			)
		)

		builder.addAction(
			NotificationCompat.Action(
				R.drawable.pause,
				getString(R.string.media_notif_action_pause),
				MediaButtonReceiver.buildMediaButtonPendingIntent(
					this@MediaBrowserService,
					PlaybackStateCompat.ACTION_PAUSE
				)
			)
		)

		builder.addAction(
			NotificationCompat.Action(
				R.drawable.play,
				getString(R.string.media_notif_action_play),
				MediaButtonReceiver.buildMediaButtonPendingIntent(
					this@MediaBrowserService,
					PlaybackStateCompat.ACTION_PLAY
				)
			)
		)

		builder.addAction(
			NotificationCompat.Action(
				R.drawable.next,
				getString(R.string.media_notif_action_next),
				MediaButtonReceiver.buildMediaButtonPendingIntent(
					this@MediaBrowserService,
					PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				)
			)
		)

		// Compact-view indices follow the addAction order above (previous 0, pause 1, play 2, next
		// 3), so 1 and 2 show pause and play; reordering the actions changes which buttons appear.
		builder.setStyle(
			androidx.media.app.NotificationCompat.MediaStyle()
				.setMediaSession(mediaSession.sessionToken)
				.setShowActionsInCompactView(1, 2)
		)

		return builder.build()
	}

	/**
	 * Creates the notification builder, registering the notification channel on API 26+.
	 */
	private fun createNotificationBuilder(): NotificationCompat.Builder {
		val builder: NotificationCompat.Builder
		// Notification channels exist only from API 26; the low importance keeps the notification
		// silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel =
				NotificationChannelCompat.Builder(
					NotificationIds.CHANNEL_ID,
					NotificationManagerCompat.IMPORTANCE_LOW
				)
					.setName(MyApp.instance.getString(R.string.notifs_channel))
					.setDescription(MyApp.instance.getString(R.string.notifs_channel_description))
					.build()
			NotificationManagerCompat.from(MyApp.instance).createNotificationChannel(channel)
			builder =
				NotificationCompat.Builder(MyApp.instance, channel.id)
		} else {
			// Before API 26 the builder takes no channel id.
			builder = NotificationCompat.Builder(MyApp.instance)
		}
		return builder
	}

	override fun onGetRoot(
		clientPackageName: String, clientUid: Int, rootHints: Bundle?
	): BrowserRoot? {
		// A non-null root lets any client connect; returning null would refuse the connection.
		return BrowserRoot("empty_root_id", null)
	}

	override fun onLoadChildren(
		parentId: String,
		result: Result<MutableList<MediaBrowserCompat.MediaItem>>
	) {
		// No browsable items are offered.
		result.sendResult(null)
	}

	/**
	 * Media browser clients get the session's browser binder; any other bind gets the in-process
	 * LocalBinder.
	 */
	override fun onBind(intent: Intent?): IBinder? {
		// SERVICE_INTERFACE is the action MediaBrowserServiceCompat clients bind with.
		return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder
	}

	override fun onCreate() {
		super.onCreate()
		instance = this
		initMediaSession()
		// Browser clients get this token when they connect, so it is set as soon as the session
		// exists.
		sessionToken = mMediaSession.sessionToken
		mNotificationBuilder = createNotificationBuilder()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Notification button presses arrive here; handleIntent passes their key event to the
		// session callback.
		MediaButtonReceiver.handleIntent(mMediaSession, intent)
		return super.onStartCommand(intent, flags, startId)
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		super.onTaskRemoved(rootIntent)
		FentavexUtil.instance.writeTrace("MediaBrowserService.onTaskRemoved Entered")
		// Playback is told to stop before the session it reports to is released.
		mCallback?.onStop()
		instance = null
		releaseSession()
	}

	fun releaseSession() {
		// Removes the notification while leaving foreground, then deactivates and releases the
		// session; mMediaSession still refers to the released session afterwards.
		stopForeground(STOP_FOREGROUND_REMOVE)
		mMediaSession.isActive = false
		mMediaSession.release()
	}

	/**
	 * Replaces any earlier callback on the session.
	 */
	fun setCallback(callback: MediaSessionCompat.Callback) {
		mCallback = callback
		mMediaSession.setCallback(mCallback)
	}

	fun updatePlayback(
		title: String, state: PlaybackStateCompat
	) {
		// Because buildNotification reads its title from this metadata, updatePlayback must run
		// before startPlaybackForeground for the notification to show a title.
		mMediaSession.setPlaybackState(state)
		val mediaMetadata = MediaMetadataCompat.Builder()
			.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
			.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
			.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(MyApp.instance.resources, R.drawable.ic_launcher_96))
			.build()
		mMediaSession.setMetadata(mediaMetadata)
	}

	fun startPlaybackForeground() {
		// The id of the script currently shown in the UI goes into the session activity intent.
		val scriptId = MyApp.instance.scriptPlayer.uiScript.info.scriptId

		// Session activity: opens LinePlayActivity on the script being played.
		val intent = Intent(
			MyApp.instance, LinePlayActivity::class.java
		)
		intent.addCategory(Intent.CATEGORY_DEFAULT)
		intent.putExtra(
			AppHelper.instance.objectIdKey, scriptId
		)
		// FLAG_IMMUTABLE is required for PendingIntents on API 31+; FLAG_UPDATE_CURRENT puts this
		// script in place of an earlier one.
		val pendingIntent = PendingIntent.getActivity(
			MyApp.instance, 0, intent,
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)

		mMediaSession.setSessionActivity(pendingIntent)

		val notification = buildNotification(mNotificationBuilder, mMediaSession)
		// On API 29+ the call also declares the media playback foreground service type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(
				NotificationIds.NOTIFICATION_ID,
				notification,

				ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
			)
		} else {
			startForeground(NotificationIds.NOTIFICATION_ID, notification)
		}
		// The session is activated only after the notification is posted.
		mMediaSession.isActive = true
	}
}
