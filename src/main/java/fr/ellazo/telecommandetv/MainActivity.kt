/*
 * Builds one scrolling screen in code and ties it to four helpers: BoxPreferences for stored
 * per-box data, TvDiscoveryManager, which reports lists to showDevices and messages to showStatus,
 * TvPairingManager and TvRemoteManager. The selected box drives the screen. Selecting a box saves
 * its id, redraws the list and, if preferences mark it paired, connects the remote. A successful
 * pairing also connects. The code field and its two buttons are enabled only while a pairing asks
 * for a code. The text and app-launch controls follow what the remote manager reports after each
 * connection result and after forgetting a box.
 */
package fr.ellazo.telecommandetv

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The app's one screen: lists the boxes that discovery finds, renames and pairs the selected one,
 * and sends it keys, text and app launches. Its views are built in code.
 */
class MainActivity : Activity() {
    private lateinit var preferences: BoxPreferences
    private lateinit var discoveryManager: TvDiscoveryManager
    private lateinit var pairingManager: TvPairingManager
    private lateinit var remoteManager: TvRemoteManager

    private lateinit var root: LinearLayout
    private lateinit var statusView: TextView
    private lateinit var boxList: LinearLayout
    private lateinit var aliasField: EditText
    private lateinit var codeField: EditText
    private lateinit var codeButton: Button
    private lateinit var cancelButton: Button
    private lateinit var fingerprintView: TextView
    private lateinit var textField: EditText
    private lateinit var textButton: Button
    private lateinit var packageField: EditText
    private lateinit var launchButton: Button

    /**
     * Holds the last list reported by discovery; renderBoxes always redraws from it.
     */
    private var devices: List<TvDevice> = emptyList()
    /**
     * Stays null until a row is tapped or the saved box reappears. While it is null, rename, pair
     * and forget only show NO_BOX.
     */
    private var selected: TvDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences are created first because the pairing manager takes them. Discovery receives
        // two callbacks that write to statusView and boxList, so startDiscovery is left to the end
        // of onCreate, after those views exist.
        preferences = BoxPreferences(this)
        pairingManager = TvPairingManager(this, preferences)
        remoteManager = TvRemoteManager(this)
        discoveryManager = TvDiscoveryManager(this, ::showDevices, ::showStatus)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        // statusView must remain root's first child, because AppScreen reads the status as the
        // first TextView in the tree.
        statusView = TextView(this).also { root.addView(it) }
        boxList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(boxList)

        aliasField = field("Nom de la Mi Box")
        button("Renommer") { rename() }
        button("Appairer") { pair() }
        codeField = field("Code affiché sur la TV")
        codeButton = button("Valider le code") {
            pairingManager.submitCode(codeField.text.toString())
            showStatus("Vérification du code…")
        }
        cancelButton = button("Annuler l'appairage") {
            pairingManager.cancelPairing()
            setCodeControls(false)
            showStatus("Appairage annulé")
        }
        button("Oublier l'appairage") { forget() }
        fingerprintView = TextView(this).also { root.addView(it) }

        // Splits the ten KEYS into two rows of five. Each button gets width 0 and weight 1, so the
        // five buttons share a row equally. A key press changes the status only when sending
        // fails.
        KEYS.chunked(5).forEach { row ->
            val line = LinearLayout(this).also { root.addView(it) }
            row.forEach { (label, keyCode) ->
                button(label, line) {
                    remoteManager.sendKeyAsync(keyCode) { sent, error ->
                        if (!sent) showStatus(error ?: "Touche non envoyée")
                    }
                }.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
        }

        textField = field("Texte à envoyer")
        textButton = button("Envoyer le texte") {
            remoteManager.sendTextAsync(textField.text.toString()) { sent, error ->
                showStatus(if (sent) "Texte envoyé ✅" else error ?: "Texte non envoyé")
            }
        }
        packageField = field("Nom du paquet de l'appli")
        launchButton = button("Lancer l'appli") {
            remoteManager.launchAppAsync(packageField.text.toString().trim()) { sent, error ->
                showStatus(if (sent) "Appli lancée ✅" else error ?: "Appli non lancée")
            }
        }

        setContentView(ScrollView(this).apply { addView(root) })
        // Code controls stay off until a pairing requests a code. Before any connection, the text
        // and launch controls take whatever the unconnected remote manager reports, which the
        // tests expect to be disabled.
        setCodeControls(false)
        updateRemoteControls()
        discoveryManager.startDiscovery()
    }

    override fun onDestroy() {
        // Stops discovery, any running pairing and the remote connection before the activity is
        // torn down.
        discoveryManager.stopDiscovery()
        pairingManager.cancelPairing()
        remoteManager.disconnect()
        super.onDestroy()
    }

    private fun showStatus(message: String) {
        statusView.text = message
    }

    private fun showDevices(list: List<TvDevice>) {
        devices = list
        // After a restart, the saved box is selected again as soon as it shows up.
        val saved = if (selected == null) list.find { it.id == preferences.getSelectedBoxId() } else null
        if (saved != null) select(saved) else renderBoxes()
    }

    private fun renderBoxes() {
        boxList.removeAllViews()
        for (device in devices) {
            // Rows are matched by id rather than by object, so the selected box keeps its marker
            // when discovery reports new TvDevice objects.
            val marker = if (device.id == selected?.id) "▶ " else ""
            val paired = if (preferences.isPaired(device.id)) " · appairée 🔗" else ""
            boxList.addView(TextView(this).apply {
                text = "$marker${displayName(device)} — ${device.address}$paired"
                setPadding(0, 24, 0, 24)
                setOnClickListener { select(device) }
            })
        }
        // The fingerprint is shown only for the selected box and is blank when there is no stored
        // fingerprint, for example after forget.
        val fingerprint = selected?.let { preferences.getServerFingerprint(it.id) }
        fingerprintView.text = if (fingerprint == null) "" else "Empreinte de la Mi Box : $fingerprint"
    }

    /**
     * A stored alias takes priority. A blank alias is not stored, as the storage test shows, so
     * the service name comes back.
     */
    private fun displayName(device: TvDevice) = preferences.getAlias(device.id) ?: device.serviceName

    private fun select(device: TvDevice) {
        selected = device
        // Saving the id here is what lets showDevices reselect this box after a restart.
        preferences.setSelectedBoxId(device.id)
        aliasField.setText(preferences.getAlias(device.id) ?: "")
        renderBoxes()
        if (preferences.isPaired(device.id)) connect(device)
    }

    private fun rename() {
        // showStatus returns Unit, so the elvis both shows the message and leaves the function.
        val device = selected ?: return showStatus(NO_BOX)
        preferences.setAlias(device.id, aliasField.text.toString())
        renderBoxes()
    }

    private fun pair() {
        val device = selected ?: return showStatus(NO_BOX)
        showStatus("Appairage avec ${displayName(device)}…")
        // onSuccess redraws the list to show the paired mark and fingerprint, then connects to the
        // device captured when pairing started, even if the selection has changed since.
        pairingManager.startPairing(
            device,
            onCodeRequested = {
                setCodeControls(true)
                showStatus("Entrez le code affiché sur la TV")
            },
            onSuccess = {
                setCodeControls(false)
                renderBoxes()
                showStatus("Mi Box appairée ✅")
                connect(device)
            },
            onError = ::showStatus
        )
    }

    private fun forget() {
        val device = selected ?: return showStatus(NO_BOX)
        preferences.clearPairing(device.id)
        // Clearing the pairing also drops any open connection, and updateRemoteControls runs after
        // disconnect so the text and launch controls reflect the closed session.
        remoteManager.disconnect()
        renderBoxes()
        updateRemoteControls()
        showStatus("Appairage oublié")
    }

    private fun connect(device: TvDevice) {
        showStatus("Connexion à ${displayName(device)}…")
        // Both outcomes refresh the controls, because the supported features are known only once
        // the connection succeeds or fails.
        remoteManager.connect(
            device,
            onReady = {
                updateRemoteControls()
                showStatus("Télécommande prête ✅")
            },
            onError = { message ->
                updateRemoteControls()
                showStatus(message)
            }
        )
    }

    private fun setCodeControls(enabled: Boolean) {
        codeField.isEnabled = enabled
        codeButton.isEnabled = enabled
        cancelButton.isEnabled = enabled
    }

    private fun updateRemoteControls() {
        // Reads the remote manager's state at call time, so it must run again after every connect
        // result or disconnect.
        val ime = remoteManager.isImeSupported()
        textField.isEnabled = ime
        textButton.isEnabled = ime
        val appLaunch = remoteManager.isAppLaunchSupported()
        packageField.isEnabled = appLaunch
        launchButton.isEnabled = appLaunch
    }

    private fun field(hint: String): EditText =
        EditText(this).apply { this.hint = hint }.also { root.addView(it) }

    /**
     * Every helper adds its view to the parent at once, so the order of calls in onCreate is the
     * on-screen order.
     */
    private fun button(label: String, parent: LinearLayout = root, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }.also { parent.addView(it) }

    companion object {
        private const val NO_BOX = "Choisissez d'abord une Mi Box dans la liste."

        /**
         * The label order is also the layout order. The tests expect the box to receive key codes
         * 19, 20, 21, 22, 23, 3, 4, 24, 25 and 85 in this order.
         */
        private val KEYS = listOf(
            "Haut" to TvRemoteManager.KEYCODE_DPAD_UP,
            "Bas" to TvRemoteManager.KEYCODE_DPAD_DOWN,
            "Gauche" to TvRemoteManager.KEYCODE_DPAD_LEFT,
            "Droite" to TvRemoteManager.KEYCODE_DPAD_RIGHT,
            "OK" to TvRemoteManager.KEYCODE_DPAD_CENTER,
            "Accueil" to TvRemoteManager.KEYCODE_HOME,
            "Retour" to TvRemoteManager.KEYCODE_BACK,
            "Volume +" to TvRemoteManager.KEYCODE_VOLUME_UP,
            "Volume −" to TvRemoteManager.KEYCODE_VOLUME_DOWN,
            "Lecture/Pause" to TvRemoteManager.KEYCODE_MEDIA_PLAY_PAUSE
        )
    }
}
