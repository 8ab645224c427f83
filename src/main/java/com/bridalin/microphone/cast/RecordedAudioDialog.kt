/*
 * Lets the user record from the microphone or open an audio file, then preview or play the stored
 * audio through the service. A click starts an action only when the shared `state` is NONE and
 * otherwise stops it. If the service reports it is casting, the start method moves to a WAITING_
 * state and sends DISCONNECT_AUDIO, and onAudioReady restarts that action once a session arrives
 * that is not casting. New audio goes to a temp file that is renamed onto the cache file, its MIME
 * type is saved under "rec_mime_type", and the recording path then sends CHECK_RECORDED_CACHE.
 */
package com.bridalin.microphone.cast

import android.app.Dialog
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bridalin.microphone.cast.service.AudioReadyListener
import com.bridalin.microphone.cast.service.MicCastService
import com.bridalin.microphone.cast.service.ServiceAction
import com.bridalin.microphone.cast.service.ServiceUtilsKt
import com.bridalin.microphone.cast.service.SessionState
import com.bridalin.microphone.cast.service.ToneEqualizer
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordedAudioDialog : DialogFragment(), AudioReadyListener, AdsListener {

    companion object {
        /**
         * NONE means idle. The three WAITING_ values hold a start request until onAudioReady sees
         * a session that is not casting, and PREVIEWING and PLAYING can be ended by later session
         * updates.
         */
        private enum class RecordingState {
            NONE,
            WAITING_TO_RECORD,
            RECORDING,
            WAITING_TO_PREVIEW,
            PREVIEWING,
            PLAYING,
            WAITING_TO_PLAY
        }

        private const val TAG = "RA"

        /**
         * The service's Java companion, read from its static field: a qualified call such as
         * MicCastService.Companion.getState() would name the nested class instead.
         */
        private val micCastService: MicCastService.Companion = MicCastService.Companion
    }

    /**
     * Assigned in bindViews once the dialog is shown, so reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recordButton: LabeledFloatingActionButton
    private lateinit var topRightButton: LabeledFloatingActionButton
    private lateinit var previewButton: LabeledFloatingActionButton
    private lateinit var playButton: LabeledFloatingActionButton
    private lateinit var closeButton: MaterialButton
    private lateinit var proIcon: ImageView
    private lateinit var proMessage: HtmlTextView
    private lateinit var proButton: MaterialButton

    /**
     * Non-null only while a recording is under way, and nulled after release in both stopRecording
     * and onDestroyView.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Read by every click handler and by onAudioReady. Each stop method sets it back to NONE.
     */
    private var state = RecordingState.NONE
    /**
     * Keeps the low-volume toast to at most one showing per dialog instance.
     */
    private var lowVolumeWarned = false
    /**
     * Set only by startPlayback and startPreview, never by the stop methods, and read only by the
     * key listener.
     */
    private var displayState = RecordingState.PREVIEWING

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private val fileChooserLauncher = registerFilePicker()

    fun showDialog(supportFragmentManager: FragmentManager) {
        show(supportFragmentManager, TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.DialogTheme)
            .setView(R.layout.recorded_audio_dialog)
            .create()
        // The layout's views exist only after the dialog is shown, so binding waits for the show
        // event.
        dialog.setOnShowListener { bindViews() }
        // Returning false leaves the key to the dialog. While displayState is PLAYING, the
        // activity's handleVolumeKey decides instead, and the result falls back to false when no
        // main activity is returned.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (displayState != RecordingState.PLAYING) {
                false
            } else {
                getMainActivity()?.handleVolumeKey(event) ?: false
            }
        }
        return dialog
    }

    private fun bindViews() {
        dialog?.window?.run {
            // The `!!` makes a missing view ID fail at once instead of leaving a lateinit unset.
            recordButton = findViewById(R.id.record)!!
            topRightButton = findViewById(R.id.topRightButton)!!
            previewButton = findViewById(R.id.preview)!!
            playButton = findViewById(R.id.play)!!
            closeButton = findViewById(R.id.close)!!
            proIcon = findViewById(R.id.proIcon)!!
            proMessage = findViewById(R.id.proMessage)!!
            proButton = findViewById(R.id.upgrade)!!
            recordButton.setOnClickListener {
                if (state == RecordingState.NONE) {
                    startRecording()
                } else {
                    stopRecording()
                }
            }
            previewButton.setOnClickListener {
                if (state == RecordingState.NONE) {
                    startPreview()
                } else {
                    stopPreview()
                }
            }
            playButton.setOnClickListener {
                if (state == RecordingState.NONE) {
                    startPlayback()
                } else {
                    stopPlayback()
                }
            }
            // In server-side mode the top-right button opens the file picker. Otherwise it opens
            // the voice changer.
            if (micCastService.getState().mode.isServerSide) {
                topRightButton.setText(R.string.open_file)
                topRightButton.setIcon(R.drawable.ic_folder_open_24)
                topRightButton.setOnClickListener {
                    launchFilePicker()
                }
            } else {
                topRightButton.setText(R.string.vc_change_voice)
                topRightButton.setIcon(R.drawable.ic_smile_24)
                topRightButton.setOnClickListener {
                    showVoiceChanger()
                }
            }
            closeButton.setOnClickListener {
                dismiss()
            }
            proButton.setOnClickListener {
                dismiss()
                ProUpgradeDialogFragment().showProUpgrade(parentFragmentManager)
            }
        }
        // Ad callbacks from here lead to onAdStateChanged, which applies the pro state to the
        // views bound above.
        getMainActivity()?.controller?.run {
            addListener(this@RecordedAudioDialog)
        }
    }

    /**
     * Registers for audio-ready updates only when purchased, so without a purchase onAudioReady is
     * not wired up here and the buttons stay dimmed by updateProState.
     */
    override fun onAdStateChanged(adLoaded: Boolean, purchased: Boolean) {
        if (purchased) {
            micCastService.addListener(this)
        }
        updateProState(purchased)
    }

    override fun onDestroyView() {
        micCastService.removeListener(this)
        // stop() throws if the recorder never started or captured no data. The error is swallowed
        // so release still runs.
        try {
            recorder?.stop()
        } catch (t: Throwable) {
        }
        recorder?.release()
        recorder = null
        getMainActivity()?.controller?.removeListener(this)
        // CONNECT_MIC is sent on every teardown, whatever action was running.
        activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.CONNECT_MIC, null) }
        super.onDestroyView()
    }

    override fun onAudioReady(session: SessionState, equalizer: ToneEqualizer?) {
        // Example: Record tapped while casting sets WAITING_TO_RECORD and sends DISCONNECT_AUDIO.
        // The next session that is not casting calls startRecording again, which now passes its
        // casting check and records. A running preview ends unless the session is reconnecting,
        // and playback ends unless the session is local playback.
        if (!session.isCasting) {
            // Resume an action that was waiting for the audio to be disconnected
            if (state == RecordingState.WAITING_TO_RECORD) {
                startRecording()
            } else if (state == RecordingState.WAITING_TO_PREVIEW) {
                startPreview()
            } else if (state == RecordingState.WAITING_TO_PLAY) {
                startPlayback()
            } else if (!session.isReconnecting && state == RecordingState.PREVIEWING) {
                stopPreview()
            } else if (!session.isLocalPlayback && state == RecordingState.PLAYING) {
                stopPlayback()
            }
        }
        // Preview and play are offered only while the session is paused.
        if (session.isPaused) {
            previewButton.isVisible = true
            playButton.isVisible = true
        } else {
            previewButton.isVisible = false
            playButton.isVisible = false
        }
    }

    private fun startPlayback() {
        // keepPlay skips the play button, so applyDisabledState(true, true) reaches only the other
        // three buttons and play stays in place to stop playback.
        updateButtonVisibility(show = true, keepPlay = true)
        playButton.setText(R.string.playing)
        playButton.setIcon(R.drawable.ic_stop_24)
        playButton.setForegroundDrawable(R.drawable.ic_bg_progress_animated)
        if (micCastService.getState().isCasting) {
            // Disconnect first; playback starts once onAudioReady reports the audio is free
            state = RecordingState.WAITING_TO_PLAY
            activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.DISCONNECT_AUDIO, null) }
            return
        }
        // Only this method and startPreview set displayState, which is what lets volume keys reach
        // the activity.
        state = RecordingState.PLAYING
        displayState = RecordingState.PLAYING
        activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.PLAY_RECORDED_AUDIO, null) }
    }

    private fun startPreview() {
        updateButtonVisibility(show = true, keepPreview = true)
        previewButton.setText(R.string.playing)
        previewButton.setIcon(R.drawable.ic_stop_24)
        previewButton.setForegroundDrawable(R.drawable.ic_bg_progress_animated)
        if (micCastService.getState().isCasting) {
            state = RecordingState.WAITING_TO_PREVIEW
            activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.DISCONNECT_AUDIO, null) }
            return
        }
        state = RecordingState.PREVIEWING
        displayState = RecordingState.PREVIEWING
        activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.PLAY_AUDIO_PREVIEW, null) }
        // At 15 percent volume or lower the preview may be hard to hear, so a warning toast is
        // shown once.
        if (activity.getVolumePercent() <= 15 && !lowVolumeWarned) {
            lowVolumeWarned = true
            activity?.let { it.showToast(R.string.preview_low_volume) }
        }
    }

    private fun startRecording() {
        updateButtonVisibility(show = true, keepRecord = true)
        recordButton.setText(R.string.recording_audio)
        recordButton.setIcon(R.drawable.ic_stop_24)
        recordButton.setForegroundDrawable(R.drawable.ic_bg_progress_animated)
        // Same deferral as playback: recording restarts from onAudioReady after the disconnect.
        if (micCastService.getState().isCasting) {
            state = RecordingState.WAITING_TO_RECORD
            activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.DISCONNECT_AUDIO, null) }
            return
        }
        state = RecordingState.RECORDING
        try {
            // The calls follow MediaRecorder's required order: source, then format, output file
            // and encoder, then prepare and start. Output goes to the temp file so the cache is
            // replaced only after a successful stop.
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(ServiceUtilsKt.getRecorderTempFile(requireContext()).absolutePath)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                prepare()
                start()
            }
        } catch (t: Throwable) {
            // The throwable is reported and a toast is shown. stopRecording then puts the state,
            // buttons and service cache check back in their idle form.
            recordThrowableToCrashlytics(t)
            context?.let { it.showToast(R.string.unexpected_error) }
            stopRecording()
        }
    }

    private fun stopPlayback() {
        state = RecordingState.NONE
        updateButtonVisibility(show = false)
        playButton.setText(R.string.play)
        playButton.setIcon(R.drawable.ic_play_arrow_24)
        playButton.clearForeground()
        // Playback is ended by disconnecting audio, whereas preview has its own STOP_AUDIO_PREVIEW
        // command.
        activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.DISCONNECT_AUDIO, null) }
    }

    private fun stopPreview() {
        state = RecordingState.NONE
        updateButtonVisibility(show = false)
        previewButton.setText(R.string.preview)
        previewButton.setIcon(R.drawable.ic_play_arrow_outline_24)
        previewButton.clearForeground()
        activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.STOP_AUDIO_PREVIEW, null) }
    }

    private fun stopRecording() {
        state = RecordingState.NONE
        try {
            // If stop() throws, for example on a recording with no data, the rename and MIME
            // preference are skipped and the cache keeps its previous audio. Release still runs
            // below.
            recorder?.run {
                stop()
                // The finished recording replaces the cached audio
                ServiceUtilsKt.getRecorderTempFile(requireContext())
                    .renameTo(ServiceUtilsKt.getRecorderCacheFile(requireContext()))
                requireContext().setStringPref("rec_mime_type", "audio/mp4")
            }
        } catch (t: Throwable) {
        }
        recorder?.release()
        recorder = null
        updateButtonVisibility(show = false)
        recordButton.setText(R.string.record_audio)
        recordButton.setIcon(R.drawable.ic_mic_white_24dp)
        recordButton.clearForeground()
        // Sent even when the rename was skipped, so the service checks whatever cache file is
        // present.
        activity?.let { ServiceUtilsKt.sendServiceCommand(it, ServiceAction.CHECK_RECORDED_CACHE, null) }
    }

    private fun updateProState(pro: Boolean) {
        // Each select call picks one of two values from pro. The upsell icon, message and button
        // share one visibility, and all four action buttons share one alpha and a disabled flag of
        // !pro.
        val visibility = pro.select(View.GONE, View.VISIBLE)
        val alpha = pro.select(1f, 0.15f)
        proIcon.setVisibility(visibility)
        proMessage.setVisibility(visibility)
        proButton.setVisibility(visibility)
        recordButton.alpha = alpha
        topRightButton.alpha = alpha
        previewButton.alpha = alpha
        playButton.alpha = alpha
        recordButton.applyDisabledState(!pro, false)
        topRightButton.applyDisabledState(!pro, false)
        previewButton.applyDisabledState(!pro, false)
        playButton.applyDisabledState(!pro, false)
    }

    // Applies the state to every button except the ones flagged to be kept
    private fun updateButtonVisibility(
        show: Boolean,
        keepRecord: Boolean = false,
        keepTopRight: Boolean = false,
        keepPreview: Boolean = false,
        keepPlay: Boolean = false
    ) {
        if (!keepRecord) {
            recordButton.applyDisabledState(show, true)
        }
        if (!keepTopRight) {
            topRightButton.applyDisabledState(show, true)
        }
        if (!keepPreview) {
            previewButton.applyDisabledState(show, true)
        }
        if (!keepPlay) {
            playButton.applyDisabledState(show, true)
        }
    }

    /**
     * A null URI means the picker returned nothing, so only the button is restored.
     */
    private inner class FileChooserCallback : ActivityResultCallback<Uri> {
        override fun onActivityResult(uri: Uri?) {
            if (uri == null) {
                showOpenFileButton()
                return
            }
            // The copy runs on IO while view changes switch to Main. Each view change has its own
            // try, so a throw from the views is swallowed instead of reaching the error toast.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    withContext(Dispatchers.Main) {
                        try {
                            topRightButton.setText(R.string.opening_file)
                            topRightButton.setForegroundDrawable(R.drawable.ic_bg_progress_animated)
                        } catch (t: Throwable) {
                        }
                    }
                    withContext(Dispatchers.IO) {
                        loadAudioFile(uri)
                    }
                    withContext(Dispatchers.Main) {
                        try {
                            // After a successful load, "opening file" stays visible for 500 ms
                            // before the button is restored.
                            topRightButton.postDelayed({
                                showOpenFileButton()
                            }, 500)
                        } catch (t: Throwable) {
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure in loading shows an error toast, restores the button, and
                    // reports the throwable.
                    withContext(Dispatchers.Main) {
                        try {
                            context?.let { it.showToast(R.string.unexpected_error_opening_file) }
                            showOpenFileButton()
                        } catch (t: Throwable) {
                        }
                    }
                    recordThrowableToCrashlytics(t)
                }
            }
        }
    }

    /**
     * OpenDocument takes an array of MIME types and delivers a nullable Uri to
     * FileChooserCallback.
     */
    private fun registerFilePicker(): ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        FileChooserCallback()
    )

    private fun showOpenFileButton() {
        updateButtonVisibility(show = false)
        topRightButton.setText(R.string.open_file)
        topRightButton.clearForeground()
    }

    private fun loadAudioFile(file: Uri) {
        requireContext().applicationContext.contentResolver.run {
            // Nothing is copied if the stream cannot be opened or the type is unknown. In the
            // second case the open stream is closed here, because only a (type, stream) pair
            // reaches the copy.
            openInputStream(file)?.let { stream ->
                getType(file)?.to(stream).also { if (it == null) stream.close() }
            }?.let { (mimeType, stream) ->
                stream.use { input -> FileOutputStream(ServiceUtilsKt.getRecorderTempFile(requireContext())).use { input.copyTo(it) } }
                // Same temp-then-rename path as a recording. The saved MIME type is the provider's
                // type, not "audio/mp4".
                ServiceUtilsKt.getRecorderTempFile(requireContext())
                    .renameTo(ServiceUtilsKt.getRecorderCacheFile(requireContext()))
                requireContext().setStringPref("rec_mime_type", mimeType)
            }
        }
    }

    private fun launchFilePicker() {
        updateButtonVisibility(show = true, keepTopRight = true)
        fileChooserLauncher.launch(arrayOf("audio/*"))
    }

    private fun showVoiceChanger() {
        // Shown through childFragmentManager, so the voice changer is attached to this dialog
        // rather than to the activity.
        VoiceChangerDialog.FACTORY.newInstance(true).show(childFragmentManager)
    }
}
