/*
 * Loads a puesto hierarchy graph and saves one hierarchy choice at a time, posting each new
 * JerarquiaPantalla to the main thread. Network and journal work runs in order on a single
 * background thread, and state is replaced by copy, mostly inside guard. A save is written to the
 * journal before it is sent, so the first cargar of a later controller replays it before fetching
 * the graph. After close, queued tasks and posted callbacks are skipped because active() turns
 * false.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class JerarquiaPuestosController private constructor(
    private val resources:RecursosJerarquia,
    private val publicar:(JerarquiaPantalla)->Unit,
    private val onLoginRequired:()->Unit,
){
    @Volatile private var closed=false
    @Volatile var state=JerarquiaPantalla()
        private set
    private val guard=Any()
    private val executor=Executors.newSingleThreadExecutor()
    private val main=Handler(Looper.getMainLooper())
    private var afterSave:(()->Unit)?=null
    /**
     * Set once the journal has been read, so only the first load restores a saved request.
     */
    private var recovered=false
    /**
     * Marks a cargar call that arrived during a load; it is run again on the main thread once that
     * load finishes.
     */
    private var reloadRequested=false

    constructor(
        context:Context,
        snapshot:SessionSnapshot,
        publicar:(JerarquiaPantalla)->Unit,
        onLoginRequired:()->Unit={},
    ):this(context.applicationContext.recursosJerarquia(snapshot),publicar,onLoginRequired)
    internal constructor(
        repository:JerarquiaPuestosRepository,
        journal:JerarquiaJournal,
        org:String,
        publicar:(JerarquiaPantalla)->Unit,
    ):this(RecursosJerarquia(repository,journal,org),publicar,{})

    private fun active()=!closed&&resources.activa()
    private fun publish(){main.post{if(active())publicar(state)}}
    private fun execute(action:()->Unit){
        if(closed)return
        try{
            executor.execute{
                if(!active())return@execute
                try{
                    action()
                }catch(error:Exception){
                    if(active()){
                        val status=(error as? CapturaHttpException)?.status
                        // A 4xx other than auth, timeout or rate limiting is final: the journaled request is dropped
                        var definitive=status in 400..499&&status !in setOf(401,403,408,429)
                        synchronized(guard){
                            // The request is dropped only if clearing the journal succeeded. For
                            // example, a 409 clears it and sets pendiente to null, while a 429, or
                            // a non-HTTP failure with a null status, keeps it for reintentar.
                            if(definitive)definitive=runCatching{resources.journal.limpiar()}.onSuccess{afterSave=null}.isSuccess
                            state=state.copy(
                                cargando=false,
                                pendiente=if(definitive)null else state.pendiente,
                                error=when(status){
                                    409->"La jerarquía cambió. Actualiza los puestos y revisa tu selección."
                                    422->"Esa relación formaría un ciclo. Elige otro puesto."
                                    401->"Inicia sesión de nuevo para continuar."
                                    else->"No se pudo confirmar la jerarquía. Tus descripciones siguen disponibles."
                                },
                            )
                        }
                        publish()
                    }
                    // The login prompt is posted to the main thread and shown only if the
                    // controller is still active there.
                    if((error as? CapturaHttpException)?.status==401)main.post{if(active())onLoginRequired()}
                }
            }
        }catch(error:RejectedExecutionException){
            // After close the executor has been shut down and refuses tasks, so a rejection is
            // ignored then.
            if(!closed)throw error
        }
    }
    fun cargar(){
        if(!active())return
        synchronized(guard){
            if(state.cargando&&recovered){reloadRequested=true;return}
            state=state.copy(cargando=true,error=null)
        };publish();execute{
        synchronized(guard){if(!recovered){state=state.copy(pendiente=resources.journal.leer());recovered=true}}
        // A restored request is sent before the graph is fetched, so the fetch already reflects
        // the saved change.
        if(state.pendiente!=null)sendPending()
        if(!active())return@execute
        val graph=resources.repository.cargar();require(graph.organizacionId==resources.org);if(!active())return@execute
        state=state.copy(grafo=graph,cargando=false,error=null);publish();if(reloadRequested){reloadRequested=false;main.post{if(active())cargar()}}}
    }
    fun guardar(puestoId:String,eleccion:EleccionJerarquia,completed:()->Unit={}){
        if(!active()||state.cargando||state.pendiente!=null)return;val graph=state.grafo?:return;require(graph.puestos.any{it.puestoId==puestoId})
        // Uses the graph's current version as the expected one, and toList copies the lists so
        // later changes to the caller's lists do not alter the request.
        val request=SolicitudJerarquia(UUID.randomUUID().toString(),puestoId,graph.version,eleccion.copy(subordinadosIds=eleccion.subordinadosIds.toList(),nuevosPuestos=eleccion.nuevosPuestos.toList()))
        synchronized(guard){state=state.copy(cargando=true,pendiente=request,error=null);afterSave=completed};publish();execute{sendPending()}
    }
    private fun sendPending(){
        val request=state.pendiente?:return
        // Journaling before the network call lets close or a later controller resend the request
        // if no confirmation arrives.
        synchronized(guard){resources.journal.guardar(request)}
        if(!active())return
        val graph=resources.repository.guardar(request)
        // A confirmation must be for this organization, exactly one version ahead (expected 7 must
        // return 8), and must still contain the edited puesto.
        require(graph.organizacionId==resources.org&&graph.version==request.expectedVersion+1L&&graph.puestos.any{it.puestoId==request.puestoId}){"hierarchy_confirmation_invalid"}
        if(!active())return
        // A failed journal clear is ignored. The completion callback is taken and reset here, so
        // it runs at most once.
        val completed=synchronized(guard){state=state.copy(grafo=graph,cargando=false,pendiente=null,error=null);runCatching{resources.journal.limpiar()};afterSave.also{afterSave=null}}
        main.post{if(active()){publicar(state);completed?.invoke()}}
    }
    fun reintentar(){ if(active()&&!state.cargando)if(state.pendiente==null)cargar()else{state=state.copy(cargando=true,error=null);publish();execute{sendPending()}} }
    /**
     * A pending request is journaled again before closing so that it can be replayed later.
     */
    fun close(){synchronized(guard){state.pendiente?.let{runCatching{resources.journal.guardar(it)}};closed=true;resources.cerrar();afterSave=null};executor.shutdown()}
}
