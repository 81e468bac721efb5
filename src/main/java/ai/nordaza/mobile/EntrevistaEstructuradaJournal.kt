/*
 * Stores one recovery record per process and application pair, holding the draft, its base version
 * and optionally a pending save request. The controller reads it when opening and rewrites it
 * before accepting edits or sending saves. It clears the record only after the server confirms a
 * save.
 */
package ai.nordaza.mobile

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.Throws
import org.json.JSONException

/**
 * The declared exceptions cover keystore, cipher, I/O and JSON failures, so Java callers must
 * handle them; the controller catches them as `Exception`.
 */
interface EntrevistaEstructuradaJournal {
  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
    JSONException::class,
  )
  /**
   * Returns null when no record exists for the pair.
   */
  fun leer(
    proceso: String,
    aplicacion: String,
  ): RecuperacionEstructurada?

  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
    JSONException::class,
  )
  /**
   * Replaces any previous record for the same pair, including dropping a pending request when the
   * new value has none.
   */
  fun guardar(value: RecuperacionEstructurada)

  /**
   * Declares no checked exceptions.
   */
  fun limpiar(
    proceso: String,
    aplicacion: String,
  )
}
