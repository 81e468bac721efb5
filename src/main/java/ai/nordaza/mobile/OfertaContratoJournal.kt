/*
 * Declares storage for offer recovery state: guardar saves a value, while leer and limpiar address
 * an entry by process and application identifiers.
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

import org.json.JSONException

interface OfertaContratoJournal {
    fun guardar(value: RecuperacionOferta)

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
     * The nullable result lets implementations report that nothing is stored for that process and
     * application pair.
     */
    fun leer(proceso: String, aplicacion: String): RecuperacionOferta?
    fun limpiar(proceso: String, aplicacion: String)
}
