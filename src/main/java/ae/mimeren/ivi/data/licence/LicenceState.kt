package ae.mimeren.ivi.data.licence

/**
 * Licence state.
 */
sealed interface LicenceState {

    /** No licence state is known yet. */
    data object Unknown : LicenceState

    /**
     * A usable licence with its expiry time and whether it was obtained offline.
     */
    data class Active(
        val expiresAt: Long,
        val offline: Boolean,
    ) : LicenceState

    /** No licence at all. */
    data object Unlicensed : LicenceState

    /**
     * The licence is not usable; [message] describes why.
     */
    data class Error(val message: String) : LicenceState

    /** The licence has to be bound to this device again; [reason] describes why. */
    data class RebindRequired(val reason: String) : LicenceState
}
