/*
 * Writes one survey and everything attached to it into the local SQLite tables publicacion,
 * catalogos, busquedas, regla, condicion and multimedia, inside a single transaction.
 * PersistirEncuestaBD drives the work. It inserts the publication row first and uses the returned
 * row id as the survey id. It then walks the fields in order, writing a catalogos row per answer
 * option and then one for the question, and hands each new catalog id to the multimedia and search
 * binders. Rules and their conditions follow, and remote media and the CSS theme are downloaded
 * during the open transaction.
 */
package es.zentevia.bd.acciones;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PreguntaAccesoBD;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.Utilidades;

import java.util.List;

/**
 * Persiste una encuesta en la base de datos local del terminal
 *
 */
public class PersistirEncuesta {
	
	/****************************************
	 * 
	 * ATRIBUTOS
	 *  
	 ****************************************/
	/** Tag de logs. */
	protected final static String tag = PersistirEncuesta.class.getName();
	
	/** Base de datos. */
	protected SQLiteDatabase db;
	
	/** Manejador de base de datos. */
	protected ManejadorBd manejadorbd;
	
	/** Encuesta a persistir. */
	protected Encuesta theForm;
	
	/** Contexto. */
	protected Context context;
	
	/**Objeto utilizado para escribir en logs el flujo de ejecución */
	protected LogWriting lw;
	
	/****************************************
	 * 
	 * CONSTRUCTORES
	 *  
	 ****************************************/
	/**
	 * Nuevo objeto de persistencia de una encuesta.
	 * 
	 * @param context
	 * @param theForm
	 * @param writableDatabase
	 * @param manejadorbd 
	 */
	public PersistirEncuesta(Context context, Encuesta theForm, SQLiteDatabase writableDatabase,
			ManejadorBd manejadorbd) {
		// Holds the survey that PersistirEncuestaBD and the bind helpers read. The
		// writableDatabase stored here is replaced inside PersistirEncuestaBD by a fresh
		// manejadorbd.getWritableDatabase(), so that handle is the one the inserts and the
		// condicion inserter actually use.
		super();
		this.theForm = theForm;
		this.context = context;
		this.db = writableDatabase;
		this.manejadorbd = manejadorbd;
		// Both constructors build the logger from the same context that is later handed to the
		// downloads in the bind helpers.
		lw = new LogWriting(this.context);
	}
	
	/**
	 * Nuevo objeto de persistencia de una encuesta.
	 * 
	 * @param context
	 * @param writableDatabase
	 * @param manejadorbd 
	 */
	public PersistirEncuesta(Context context, SQLiteDatabase writableDatabase,
			ManejadorBd manejadorbd) {
		// Leaves theForm null. The list-based bindearBusquedas overload never reads it, but
		// PersistirEncuestaBD and the inserter-based helpers dereference theForm and would throw
		// NullPointerException.
		super();
		this.context = context;
		this.db = writableDatabase;
		this.manejadorbd = manejadorbd;
		lw = new LogWriting(this.context);
	}
	
	/****************************************
	 * 
	 * MÉTODOS
	 *  
	 ****************************************/
	/**
	 * Persistir la encuesta en la base de datos local.
	 * 
	 * @param _idusuario
	 * @param _timestamp
	 */
	public void PersistirEncuestaBD(Long _idusuario, String _timestamp) {
		// Persists the whole survey in one transaction and closes the database before returning,
		// on success or on failure. Exceptions raised before setTransactionSuccessful land in the
		// catch, which ends the transaction unmarked, so every row written so far is rolled back.
		// The exception is bindearCatalogos, which swallows its own errors and returns -1 instead.
		lw.writeStringLog(tag, "PersistirEncuesta " + theForm.getFormName());
		PreguntaAccesoBD pabd = new PreguntaAccesoBD();
		
		// Obtener la base de datos y crear inserters.
		db = manejadorbd.getWritableDatabase();
		// All five inserters are tied to the handle fetched just above, so they must be created
		// after it. bindearReglas later opens its condicion inserter on the same db field.
		DatabaseUtils.InsertHelper iPublicacion = new DatabaseUtils.InsertHelper(db, "publicacion");
		DatabaseUtils.InsertHelper iCatalogos = new DatabaseUtils.InsertHelper(db, "catalogos");
		DatabaseUtils.InsertHelper iBusquedas = new DatabaseUtils.InsertHelper(db, "busquedas");
		DatabaseUtils.InsertHelper iReglas= new DatabaseUtils.InsertHelper(db, "regla");
		DatabaseUtils.InsertHelper iMultimedia= new DatabaseUtils.InsertHelper(db, "multimedia");

		try {
			// Abrir transacción.
			db.beginTransaction();

			// Persistir la publicación de la encuesta.
			Long res = bindearPublicacion(iPublicacion, _idusuario, _timestamp);
			
			// InsertHelper.execute reports a failed insert as -1. In that case no field, search or
			// rule rows are written. The transaction is still marked successful further down, with
			// nothing else inserted by this method.
			if (res != -1) {
				// Asignar identificador de publicación al formulario.
				this.theForm.setId(res.intValue());
			
				// Fields are written in Vector order. Only the index i is passed down; every
				// helper fetches the field again through theForm.fields.elementAt(i).
				for (int i = 0; i < theForm.fields.size(); i++) {
					int required;
					
					// obligatorio is stored as 1 or 0.
					if (theForm.fields.elementAt(i).isRequired()) {
						required = 1;
					} else {
						required = 0;
					}
	
					// Both branches below assign idcat. It ends up holding the id of the question
					// row, which is what bindearMultimedia and bindearBusquedas receive. Answer
					// rows use it only briefly, for their own multimedia.
					int idcat;
					// A non-null options string marks a choice question. Each option gets its own
					// catalogos row with ddtipoe 15 and its own pubrr, and the question row
					// follows with pubrr -1.
					if (theForm.fields.elementAt(i).getOptions() != null) {// si
						// tiene
						// opciones
						// de
						// respuesta
						String[] respuestas = theForm.fields.elementAt(i)
								.getOptions().split("\\|");
						// Options and answer ids are parallel '|'-separated lists: options
						// "Yes|No" with pubrr "41|42" give rows (Yes, 41) and (No, 42). If the id
						// list is shorter, or an id is not numeric, the lookup or Integer.valueOf
						// throws and the outer catch rolls the transaction back.
						String[] idespubr = theForm.fields.elementAt(i)
								.getPubrr().split("\\|");
	
						// Bindear las respuestas
						for (int z = 0; z < respuestas.length; z++) {
							// Jump targets (salto) are paired by position when they contain '|'. A
							// salto without '|' is copied unchanged onto every option, and a null
							// salto stores NULL.
							if (theForm.fields.elementAt(i).getSalto() != null) {
								if (theForm.fields.elementAt(i).getSalto()
										.contains("|")) {
									String[] saltos = theForm.fields
											.elementAt(i).getSalto().split("\\|");
									// Only the pass with j == z inserts, so option z gets
									// saltos[z]. With "p2|p5" and two options, Yes jumps to p2 and
									// No to p5. An option whose position is beyond the end of
									// saltos gets no catalogos row at all.
									for (int j = 0; j < saltos.length; j++) {
										if (j == z) {
											idcat = bindearCatalogos(iCatalogos,
													res, Integer
															.valueOf(idespubr[z]),
													15, respuestas[z],
													saltos[j], required, null,
													null, null, null, null,
													null, theForm.fields
															.elementAt(i)
															.getDato(), null, null, i);
											
											// bindearCatalogos returns -1 instead of throwing, so
											// a failed row is only logged and the loop carries on.
											if (idcat == -1) {
												lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
											}

											// Answer media are looked up by this option's pubrr
											// string inside bindearMultimediaResp. This size test
											// only skips the call when the field has no answer
											// media at all.
											if (theForm.fields.elementAt(i)
													.getMultimediaR().size() > 0) {
												bindearMultimediaResp(iMultimedia,
														res, idcat, required, i, idespubr[z]);
											}
										}
									}
								} else {
									idcat = bindearCatalogos(iCatalogos, res,
											Integer.valueOf(idespubr[z]), 15,
											respuestas[z], theForm.fields
													.elementAt(i).getSalto(),
											required, null, null, null, null, null,
											null, theForm.fields
													.elementAt(i)
													.getDato(), null, null, i);

									if (idcat == -1) {
										lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
									}

									if (theForm.fields.elementAt(i)
										.getMultimediaR().size() > 0) {
											bindearMultimediaResp(iMultimedia, res,
													idcat, required, i, idespubr[z]);
									}
								}
							} else {// no tiene opcion de salto
								// Same answer insert, with the salto column left NULL.
								idcat = bindearCatalogos(iCatalogos, res, Integer
										.valueOf(idespubr[z]), 15, respuestas[z],
										null, required, null, null, null, null,
										null, null, theForm.fields.elementAt(i)
												.getDato(), null, null, i);

								if (idcat == -1) {
									lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
								}

								if (theForm.fields.elementAt(i)
										.getMultimediaR().size() > 0) {
									bindearMultimediaResp(iMultimedia, res, idcat,
											required, i, idespubr[z]);
								}
							}
						}
						
						// The ddtipoe code is looked up through PreguntaAccesoBD, keyed by the
						// upper-cased field type, on the same handle that holds the open
						// transaction.
						int ddtipoe = pabd.findDdtipoe(db, theForm.fields.elementAt(i).getType().toUpperCase());
	
						// The question row carries pubrr -1. bindearCatalogos uses that value to
						// tell it from an answer row when deciding whether to store textodefecto.
						// Its texto is the field label, and filtro and resultado are left NULL on
						// this path.
						idcat = bindearCatalogos(iCatalogos, res, -1, ddtipoe,
								theForm.fields.elementAt(i).getLabel(), null,
								required, theForm.fields.elementAt(i).getMax(),
								theForm.fields.elementAt(i).getMin(), theForm.fields
										.elementAt(i).getMaxtxt(), theForm.fields
										.elementAt(i).getMintxt(), null, null,
								theForm.fields.elementAt(i).getDato() ,theForm.fields
								.elementAt(i).getPreguntaDeMatriz(), theForm.fields
								.elementAt(i).getTiposPreg(), i);
						
						if (idcat == -1) {
							lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
						}

							// Si es una búsqueda bindear búsquedas.
							if (ddtipoe == 23) {
								// Code 23 marks a search question. bindearBusquedas takes idpub
								// from theForm.getId(), which is why setId runs before the field
								// loop.
								bindearBusquedas(iBusquedas, idcat, res, i);
							}
					} else {
						// En los autocompletar se usa -1 como identificador de respuesta.
						if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("autocomplete")) {
							// An autocomplete field without options is stored as a question row
							// with pubrr -1, so, like choice questions, it also keeps its
							// textodefecto.
							theForm.fields.elementAt(i).setPubrr("-1");
						}
	
						// Non-choice fields get a single row. Its pubrr is the field's own pubrr
						// parsed as an integer, so it must be numeric. Unlike the choice branch,
						// filtro and resultado are stored here and tipospreg receives no value.
						int ddtipoe = pabd.findDdtipoe(db, theForm.fields.elementAt(i).getType().toUpperCase());
						
						// Persistir catálogos y obtener identificador.
						idcat = bindearCatalogos(iCatalogos, res, Integer.valueOf(theForm.fields.elementAt(i).getPubrr()), ddtipoe, 
												theForm.fields.elementAt(i).getLabel(),
												null, required, theForm.fields.elementAt(i).getMax(),
												theForm.fields.elementAt(i).getMin(), theForm.fields.elementAt(i).getMaxtxt(),
												theForm.fields.elementAt(i).getMintxt(), theForm.fields.elementAt(i).getFiltros(),
												theForm.fields.elementAt(i)
													.getResultado(), theForm.fields
													.elementAt(i).getDato(),theForm.fields
													.elementAt(i).getPreguntaDeMatriz() ,
													null, i);
						
						if (idcat == -1) {
							lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
						}
						
					}
					
					// Question media are attached to idcat, the id of the question row, never to
					// an answer row.
					if (theForm.fields.elementAt(i).getMultimediaP().size() > 0) {
						bindearMultimedia(iMultimedia, res, idcat, i);
					}
				}
				
				//Persistir reglas
				bindearReglas(iReglas, res);
				lw.writeStringLog(tag, "acaba bindear reglas");
			}
			else {
				lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando publicacion");
			}

			// Confirmar transacción.
			db.setTransactionSuccessful();
			// setTransactionSuccessful has already run at this point. A failure while closing the
			// inserters would reach the catch, and its endTransaction would then commit rather
			// than roll back.
			lw.writeStringLog(tag, "setTransactionSuccessful");
			
			// Cerrar inserters.
			iPublicacion.close();
			iCatalogos.close();
			iMultimedia.close();
			iBusquedas.close();
			iReglas.close();

			
			// endTransaction commits because the transaction was marked successful. The handle
			// fetched from manejadorbd is then closed.
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			lw.writeExceptionLog(tag + "PersistirEncuesta:", e);
			e.printStackTrace();
			// The guard skips endTransaction when no transaction is open. For a failure raised
			// before setTransactionSuccessful, ending the transaction rolls back every row written
			// so far, including the publication row.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
		} 


	}
	
	/**
	 * Persistir busquedas.
	 * 
	 * @param iBusquedas Inserter de la tabla busquedas.
	 * @param idcatalogo
	 * @param res
	 * @param i
	 */
	protected void bindearBusquedas(
			DatabaseUtils.InsertHelper iBusquedas, int idcatalogo, Long res, int i) {
		// Writes one busquedas row per Busqueda of field i, in list order, inside the caller's
		// transaction. pubpr comes from the field rather than from the Busqueda. idpub comes from
		// theForm.getId(), so this must run after setId. activo is stored as the text "true" or
		// "false".
		Log.i(tag, "bindearBusquedas");
		
		// Obtener las columnas donde se persistirán las busquedas de la encuesta.
		int bidbusq = iBusquedas.getColumnIndex("idbusq");
		int bcodigo = iBusquedas.getColumnIndex("codigo");
		int bnivel = iBusquedas.getColumnIndex("nivel");
		int bdependecia = iBusquedas.getColumnIndex("dependecia");
		int btipo = iBusquedas.getColumnIndex("tipo");
		int bnombre = iBusquedas.getColumnIndex("nombre");
		int bdescripcion = iBusquedas.getColumnIndex("descripcion");
		int bactivo = iBusquedas.getColumnIndex("activo");
		int bpubpr = iBusquedas.getColumnIndex("pubpr");
		int bpubrr = iBusquedas.getColumnIndex("pubrr");
		int borden = iBusquedas.getColumnIndex("orden");
		int btimestamp= iBusquedas.getColumnIndex("timestamp");
		int bidpub = iBusquedas.getColumnIndex("idpub");
		
		Campos_Encuesta ce = this.theForm.fields.elementAt(i);
		
		// An empty search list writes nothing.
		if (ce.getBusquedas().size() > 0 ) {
			// Persistir las busquedas de la encuesta.
			for(int j = 0; j < ce.getBusquedas().size(); j++){
				Busqueda b = ce.getBusquedas().get(j);
				iBusquedas.prepareForInsert();
							
				iBusquedas.bind(bidbusq, b.getId());
				iBusquedas.bind(bcodigo, b.getCodigo());
				iBusquedas.bind(bnivel, b.getNivel());
				iBusquedas.bind(bdependecia, b.getDependencia());
				iBusquedas.bind(btipo, b.getTipo());
				iBusquedas.bind(bnombre, b.getNombre());
				iBusquedas.bind(bdescripcion, b.getDescripcion());		
				iBusquedas.bind(bactivo, Boolean.toString(b.isActivo()));
				iBusquedas.bind(bpubpr, ce.getPubpr());
				iBusquedas.bind(bpubrr, b.getPubrr());
				iBusquedas.bind(borden, b.getOrden());
				iBusquedas.bind(btimestamp, b.getTimestamp());
				iBusquedas.bind(bidpub, this.theForm.getId());
							
				iBusquedas.execute();
			}
		}
	}
	
	/**
	 * Persistir en la tabla Busquedas las búsquedas anidadas de las preguntas de una búsqueda.
	 * 
	 * @param db Base de datos.
	 * @param busquedas Lista de búsquedas.
	 * @param idpub Identificador de la publicación.
	 */
	public void bindearBusquedas(SQLiteDatabase db, List<Busqueda> busquedas, int idpub) {
		// Writes nested searches in a transaction of its own on the given handle, and closes that
		// handle afterwards. On success, the finally block's endTransaction commits. On failure,
		// the catch ends the transaction unmarked, which rolls it back, and closes the database.
		// Unlike the inserter-based overload, pubpr comes from each Busqueda, idpub comes from the
		// argument, and theForm is never read.
		try {
			Log.i(tag, "bindearBusquedas");
			
			// Crear inserter de la tabla búsquedas.
			DatabaseUtils.InsertHelper iBusquedas = new DatabaseUtils.InsertHelper(db, "busquedas");
			
			// Abrir transacción.
			db.beginTransaction();
			
			// Obtener las columnas donde se persistirán las busquedas de la encuesta.
			int bidbusq = iBusquedas.getColumnIndex("idbusq");
			int bcodigo = iBusquedas.getColumnIndex("codigo");
			int bnivel = iBusquedas.getColumnIndex("nivel");
			int bdependecia = iBusquedas.getColumnIndex("dependecia");
			int btipo = iBusquedas.getColumnIndex("tipo");
			int bnombre = iBusquedas.getColumnIndex("nombre");
			int bdescripcion = iBusquedas.getColumnIndex("descripcion");
			int bactivo = iBusquedas.getColumnIndex("activo");
			int bpubpr = iBusquedas.getColumnIndex("pubpr");
			int bpubrr = iBusquedas.getColumnIndex("pubrr");
			int borden = iBusquedas.getColumnIndex("orden");
			int btimestamp= iBusquedas.getColumnIndex("timestamp");
			int bidpub = iBusquedas.getColumnIndex("idpub");
			
			// Persistir las búsquedas.
			for(int j = 0; j < busquedas.size(); j++){
				Busqueda b = busquedas.get(j);
				iBusquedas.prepareForInsert();
				
				iBusquedas.bind(bidbusq, b.getId());
				iBusquedas.bind(bcodigo, b.getCodigo());
				iBusquedas.bind(bnivel, b.getNivel());
				iBusquedas.bind(bdependecia, b.getDependencia());
				iBusquedas.bind(btipo, b.getTipo());
				iBusquedas.bind(bnombre, b.getNombre());
				iBusquedas.bind(bdescripcion, b.getDescripcion());		
				iBusquedas.bind(bactivo, Boolean.toString(b.isActivo()));
				iBusquedas.bind(bpubpr, b.getPubpr());
				iBusquedas.bind(bpubrr, b.getPubrr());
				iBusquedas.bind(borden, b.getOrden());
				iBusquedas.bind(btimestamp, b.getTimestamp());
				iBusquedas.bind(bidpub, idpub);
				
				iBusquedas.execute();
			}
			
			// Confirmar transacción.
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			lw.writeExceptionLog(tag + " PersistirEncuesta:", e);
			e.printStackTrace();
			
			db.endTransaction();
			db.close();
		} finally {
			// isOpen is checked first because the catch may already have closed the handle.
			if (db.isOpen() && db.inTransaction()) {
				db.endTransaction();
			}
		}
		
		db.close();
	}
	
	/**
	 * Persistir las reglas y condiciones de la encuesta.
	 * 
	 * @param iReglas Inserter de la tabla de reglas.
	 * @param res Identificador de la encuesta.
	 */
	protected void bindearReglas(
			DatabaseUtils.InsertHelper iReglas, Long res){
		// Writes one regla row per Regla in list order, each immediately followed by its condicion
		// rows. res is narrowed to int through its decimal string, so an id beyond int range
		// throws NumberFormatException and the outer transaction rolls back.
		int ridregla = iReglas.getColumnIndex("idregla");
		int ridenc = iReglas.getColumnIndex("idenc");
		int ridpub = iReglas.getColumnIndex("idpub");
		int rpubpr = iReglas.getColumnIndex("pubpr");
		int rpubrr = iReglas.getColumnIndex("pubrr");
		int rtipo = iReglas.getColumnIndex("tipo");
		int rcodigo = iReglas.getColumnIndex("codigo");
		int rtexto = iReglas.getColumnIndex("texto");
		int rnumcont = iReglas.getColumnIndex("numcont");
		
		Log.i("bindearReglas", "Idenc:" + res);
		
		//Adaptar y bindear las reglas.
		for(int i1 = 0; i1 < theForm.reglas.size(); i1++){			
			Regla regla = theForm.reglas.get(i1);
			iReglas.prepareForInsert();
				
			iReglas.bind(ridregla, regla.getIdRegla());
			iReglas.bind(ridenc, Integer.valueOf(String.valueOf(res)).intValue());
			// bindearCondiciones reads the survey id back from the Regla, so this assignment must
			// stay ahead of that call.
			regla.setIdenc(String.valueOf(res));
				
			// Optional columns are bound as NULL when the Regla has no value. tipo and numcont are
			// bound unconditionally.
			if(regla.getIdpub() != null){
				iReglas.bind(ridpub, regla.getIdpub());
			} else {
				iReglas.bindNull(ridpub);
			}
			
			if(regla.getPubpr() != null){
				iReglas.bind(rpubpr, regla.getPubpr());
			} else {
				iReglas.bindNull(rpubpr);
			}
			
			if(regla.getPubrr() != null){
				iReglas.bind(rpubrr, regla.getPubrr());
			} else{
				iReglas.bindNull(rpubrr);
			}
				
			iReglas.bind(rtipo, regla.getTipo());
				
			if(regla.getCodigo() != null){
				iReglas.bind(rcodigo, regla.getCodigo());
			} else {
				iReglas.bindNull(rcodigo);
			}
				
			if(regla.getTexto() != null){
				iReglas.bind(rtexto, regla.getTexto());
			} else {
				iReglas.bindNull(rtexto);
			}
				
			iReglas.bind(rnumcont, regla.getNumcont());
				
			// The returned row id, or -1 for a failed insert, only decides whether conditions are
			// written. A new condicion inserter is built on the db field for each rule.
			int idRegla = (int) iReglas.execute();
				
			// Obtener inserter de condiciones que se persistirán para la regla.
			DatabaseUtils.InsertHelper iCondiciones = new DatabaseUtils.InsertHelper(db, "condicion");
			bindearCondiciones(iCondiciones, idRegla, regla);
		}
	}
	
	/**
	 * Persistir las condiciones de una regla.
	 * 
	 * @param iCondiciones Inserter de la tabla de condiciones.
	 * @param idRegla Identificador de la regla.
	 * @param regla Objeto regla para obtener el identificador y las condiciones asociadas.
	 */
	protected void bindearCondiciones(DatabaseUtils.InsertHelper iCondiciones, 
			int idRegla, Regla regla){
		// Writes one condicion row per Condicion of the rule, and skips them all when the rule
		// insert returned -1. The idregla column takes the rule's own getIdRegla(), not the row id
		// passed in, so conditions are linked by the rule identifier.
		int cidregla = iCondiciones.getColumnIndex("idregla");
		int cexpresion = iCondiciones.getColumnIndex("expresion");
		int creturn = iCondiciones.getColumnIndex("return");
		int cidenc = iCondiciones.getColumnIndex("idenc");
			
		if(idRegla != -1) {
			// Persistir las condiciones que tiene la regla.
			for (int l = 0; l < regla.getCondiciones().size(); l++) {
				Condicion cond = regla.getCondiciones().get(l);
					
				iCondiciones.prepareForInsert();
			
				iCondiciones.bind(cidregla, regla.getIdRegla());
				cond.getExpresion();
				
				// Both branches store the expression text, an empty one as "". A null expression
				// would throw at length(), which propagates to the catch in PersistirEncuestaBD.
				if(cond.getExpresion().length() > 0){
					iCondiciones.bind(cexpresion, cond.getExpresion());
				} else {
					iCondiciones.bind(cexpresion, "");
				}
				
				if(cond.getReturnVal().length() > 0){
					iCondiciones.bind(creturn, cond.getReturnVal());
				} else {
					iCondiciones.bind(creturn, "");
				}
				
				// When called from bindearReglas, idenc has just been set to the survey id, so
				// this branch is taken. -1 is stored only when the Regla carries no idenc, and
				// non-numeric text makes Integer.valueOf throw.
				if(regla.getIdenc() != null && regla.getIdenc().length() > 0){
					iCondiciones.bind(cidenc, Integer.valueOf(regla.getIdenc()).intValue());
				} else {
					iCondiciones.bind(cidenc, -1);
				}
			
				iCondiciones.execute();
			}
		}
	}
	
	/**
	 * Persistir encuesta.
	 * @param iPublicacion 
	 * @param _idusuario 
	 * @param _timestamp 
	 * @return El identificador de la publicación.
	 */
	protected Long bindearPublicacion(DatabaseUtils.InsertHelper iPublicacion, Long _idusuario, String _timestamp) {
		// Builds and executes the single publicacion row and returns its row id, or -1 when the
		// insert fails. PersistirEncuestaBD uses that id as the survey id in every other table.
		int pider = iPublicacion.getColumnIndex("ider");
		int pidpubr = iPublicacion.getColumnIndex("idpubr");
		int pfecha_ini = iPublicacion.getColumnIndex("fecha_ini");
		int pfecha_fin = iPublicacion.getColumnIndex("fecha_fin");
		int ppaginas = iPublicacion.getColumnIndex("paginas");
		int pname = iPublicacion.getColumnIndex("name");
		int ptxtinicial = iPublicacion.getColumnIndex("txtinicial");
		int ptxtfinal = iPublicacion.getColumnIndex("txtfinal");
		int pidusu = iPublicacion.getColumnIndex("idusu");
		int ptimestamp = iPublicacion.getColumnIndex("timestamp");
		int pidproyecto = iPublicacion.getColumnIndex("idproy");
		int phayGPS = iPublicacion.getColumnIndex("tieneGPS");
		int pactiva = iPublicacion.getColumnIndex("activa");
		int payuda = iPublicacion.getColumnIndex("ayuda");
		int ptipo = iPublicacion.getColumnIndex("tipo");
		int ptimestamp_datos = iPublicacion.getColumnIndex("timestamp_datos");
		int ptemacss = iPublicacion.getColumnIndex("temacss");
		int ptemacsslocal = iPublicacion.getColumnIndex("temacsslocal"); 
		int ppermitirmodif = iPublicacion.getColumnIndex("permitirmodif");
		int pconfig = iPublicacion.getColumnIndex("config");
		int pmostrarpag = iPublicacion.getColumnIndex("mostrarpag");
		int pparams = iPublicacion.getColumnIndex("params");
		
		//Bindear.
		iPublicacion.prepareForInsert();
		iPublicacion.bind(pider, theForm.getIder());
		iPublicacion.bind(pidpubr, theForm.getIdpuber());
		iPublicacion.bind(pfecha_ini, theForm.getFecha_ini());
		iPublicacion.bind(pfecha_fin, theForm.getFecha_fin());
		iPublicacion.bind(ppaginas, theForm.getPages());
		iPublicacion.bind(pname, theForm.getFormName());
		iPublicacion.bind(ptxtinicial, theForm.getTxtinicial());
		iPublicacion.bind(ptxtfinal, theForm.getTxtfinal());
		// The user id is narrowed to int through its decimal string. A null _idusuario becomes
		// "null" and fails with NumberFormatException.
		iPublicacion.bind(pidusu, Integer.valueOf(String.valueOf(_idusuario)).intValue());
		iPublicacion.bind(ptimestamp,_timestamp);
		iPublicacion.bind(pidproyecto, theForm.getIdproyecto());
		iPublicacion.bind(phayGPS, theForm.getHayGPS());
		iPublicacion.bind(pactiva, theForm.getActiva());
		iPublicacion.bind(payuda, theForm.getTextoAyuda());
		iPublicacion.bind(ptipo, theForm.getTipo());
		iPublicacion.bind(ptimestamp_datos, theForm.getTimestamp_datos());
		
		if(theForm.getConfig() != null){
			iPublicacion.bind(pconfig, theForm.getConfig());
		} else {
			iPublicacion.bindNull(pconfig);
		}
		
		// Booleans go into publicacion as "Y"/"N" text, both here and for mostrarpag.
		if(theForm.isPermitirmodif()){
			iPublicacion.bind(ppermitirmodif, "Y");
		} else {
			iPublicacion.bind(ppermitirmodif, "N");
		}
		
		if(theForm.getTemacss() != null){
			iPublicacion.bind(ptemacss, theForm.getTemacss());
		} else {
			iPublicacion.bindNull(ptemacss);
		}
		
		// A non-empty theme URL is downloaded to a local file named from ider and idpuber, with
		// type "css". For example, ider 7 and idpuber 12 give "7_12". The returned path is stored
		// in temacsslocal and on the Encuesta. An empty or null theme leaves temacsslocal NULL.
		// The download runs while the caller's transaction is still open.
		if(theForm.getTemacss() != null){
			if(theForm.getTemacss().length() > 0){
				String filename = theForm.getIder() + "_" + theForm.getIdpuber();
				Utilidades ut = new Utilidades();
				
				String url = ut.DownloadFromUrl(context, theForm.getTemacss(), 
						filename, "css");
				
				theForm.setTemacssLocal(url);
				
				iPublicacion.bind(ptemacsslocal, url);
			} else {
				iPublicacion.bindNull(ptemacsslocal);
			}
		} else {
			iPublicacion.bindNull(ptemacsslocal);
		}
		
		if(theForm.isMostrarpag()){
			iPublicacion.bind(pmostrarpag, "Y");
		} else {
			iPublicacion.bind(pmostrarpag, "N");
		}
		
		Log.i(tag, "Param " + theForm.getParams());
		if(theForm.getParams() != null){
			iPublicacion.bind(pparams, theForm.getParams());
		} else {
			iPublicacion.bindNull(pparams);
		}
		
		return iPublicacion.execute();
	}
	
	/**
	 * Bindear campo de encuesta.
	 * @param iCatalogos 
	 * 
	 * @param res 
	 * @param pubrr
	 * @param ddtipoe
	 * @param respuesta
	 * @param salto
	 * @param required
	 * @param max
	 * @param min
	 * @param maxtxt
	 * @param mintxt
	 * @param filtro
	 * @param resultado
	 * @param dato
	 * @param pregunta
	 * @param tipo
	 * @param i
	 * 
	 * @return El identificador del catalogo.
	 */
	private int bindearCatalogos(DatabaseUtils.InsertHelper iCatalogos,
			Long res, int pubrr,
			int ddtipoe, 
			String respuesta, 
			String salto, 
			int required, 
			String max, 
			String min, 
			String maxtxt,
			String mintxt, 
			String filtro, 
			String resultado, 
			String dato, 
			String pregunta, 
			String tipo, 
			int i
			){
		// Inserts one catalogos row, either an answer option or a question, and returns its row id
		// as int. Only the per-row values arrive as arguments. Everything else, such as pubpr,
		// page, order and display options, is read from field i, so answer rows repeat their
		// question's field-level settings. Any exception is logged and turned into -1, so the
		// caller's loop keeps going.
		try {
			//Obtener las columnas necesarias para persistir el objeto.
			int cidp = iCatalogos.getColumnIndex("idp");
			int cider = iCatalogos.getColumnIndex("ider");
			int cidpubr = iCatalogos.getColumnIndex("idpubr");
			int cpubfr = iCatalogos.getColumnIndex("pubfr");	
			int cpubbr = iCatalogos.getColumnIndex("pubbr");
			int cpubpr = iCatalogos.getColumnIndex("pubpr");
			int cpubrr = iCatalogos.getColumnIndex("pubrr");
			int cddtipoe = iCatalogos.getColumnIndex("ddtipoe");
			int ctexto = iCatalogos.getColumnIndex("texto");
			int cpagina = iCatalogos.getColumnIndex("pagina");
			int corden = iCatalogos.getColumnIndex("orden");
			int cobligatorio = iCatalogos.getColumnIndex("obligatorio");
			int cnumstars= iCatalogos.getColumnIndex("numstars");
			int cvalorstars = iCatalogos.getColumnIndex("valorstars");
			int cmax = iCatalogos.getColumnIndex("max");
			int cmin = iCatalogos.getColumnIndex("min");
			int cmaxtxt = iCatalogos.getColumnIndex("maxtxt");
			int cmintxt = iCatalogos.getColumnIndex("mintxt");
			int cfiltro = iCatalogos.getColumnIndex("filtro");
			int cresultado = iCatalogos.getColumnIndex("resultado");
			int cdato = iCatalogos.getColumnIndex("dato");
			int csalto = iCatalogos.getColumnIndex("salto");
			int cotros = iCatalogos.getColumnIndex("otros");
			int cclean = iCatalogos.getColumnIndex("clean");
			int ctextopreg = iCatalogos.getColumnIndex("textopreg");
			int ctipospreg = iCatalogos.getColumnIndex("tipospreg");
			int ctextodefecto = iCatalogos.getColumnIndex("textodefecto");
			int cseleccion = iCatalogos.getColumnIndex("seleccion");

			int ctipo = iCatalogos.getColumnIndex("tipo");
			int cpregsgrupo = iCatalogos.getColumnIndex("pregsgrupo");
			int cordenrespuestas = iCatalogos.getColumnIndex("ordenrespuestas");
			int crespuestasfijas = iCatalogos.getColumnIndex("respuestasfijas");
			int cpatron = iCatalogos.getColumnIndex("patron");
			int ctitulo = iCatalogos.getColumnIndex("titulo");
			int cmostrarMaxMin = iCatalogos.getColumnIndex("mostrarmaxmin");
			int cordenpreguntas = iCatalogos.getColumnIndex("ordenpreguntas");
			int cpreguntasfijas = iCatalogos.getColumnIndex("preguntasfijas");
			int cayuda = iCatalogos.getColumnIndex("ayuda");

			int cayudares = iCatalogos.getColumnIndex("ayudares");
			int cavisonocont = iCatalogos.getColumnIndex("avisonocont");
			int cpermitiratras = iCatalogos.getColumnIndex("permitiratras");
			int crespdef = iCatalogos.getColumnIndex("respdef");
			int cplantillaresp = iCatalogos.getColumnIndex("plantillaresp");
	 		int cplantillapreg = iCatalogos.getColumnIndex("plantillapreg");
	 		int cminotros= iCatalogos.getColumnIndex("minotros");
	 		int cmaxotros = iCatalogos.getColumnIndex("maxotros");
	 		int cordcopia = iCatalogos.getColumnIndex("ordcopia");
	 		int ctipolabelresp = iCatalogos.getColumnIndex("tipolabelresp");
	 		int ctipolabelsubpreg = iCatalogos.getColumnIndex("tipolabelsubpreg");
	 		int cconfig = iCatalogos.getColumnIndex("config");
	 		int cnummaxelem = iCatalogos.getColumnIndex("nummaxelem");

			//Bindear los catalogos.
			iCatalogos.prepareForInsert();
			// idp links the row to its publication. The Long id is narrowed to int through its
			// string form.
			iCatalogos.bind(cidp, Integer.valueOf(String.valueOf(res)).intValue());
			iCatalogos.bind(cider, theForm.getIder());
			iCatalogos.bind(cidpubr, theForm.getIdpuber());
			iCatalogos.bind(cpubfr, theForm.fields.elementAt(i).getPubfr());
			iCatalogos.bind(cpubbr, theForm.fields.elementAt(i).getPubbr() );
			iCatalogos.bind(cpubpr, theForm.fields.elementAt(i).getPubpr() );
			// pubrr -1 marks a question row, while answer rows carry their own numeric id.
			iCatalogos.bind(cpubrr, pubrr);
			iCatalogos.bind(cddtipoe, ddtipoe);
			// texto holds the option text for answer rows and the field label for question rows.
			iCatalogos.bind(ctexto, respuesta);
			iCatalogos.bind(cpagina, theForm.fields.elementAt(i).getPage() );
			iCatalogos.bind(corden, theForm.fields.elementAt(i).getOrden());
			iCatalogos.bind(csalto, salto);
			iCatalogos.bind(cobligatorio, required);
			iCatalogos.bind(cnumstars, theForm.fields.elementAt(i).getNumStars());
			iCatalogos.bind(cvalorstars, theForm.fields.elementAt(i).getRating());
			iCatalogos.bind(cotros, theForm.fields.elementAt(i).getOtros() );
			iCatalogos.bind(cclean, theForm.fields.elementAt(i).getClean() );
			
			if (max != null) {
				iCatalogos.bind(cmax, max);
			} else {
				iCatalogos.bindNull(cmax);
			}


			if (min != null) {
				iCatalogos.bind(cmin, min );
			} else {
				iCatalogos.bindNull(cmin);
			}


			if (maxtxt != null) {
				iCatalogos.bind(cmaxtxt, maxtxt );
			} else {
				iCatalogos.bindNull(cmaxtxt);
			}

			if (mintxt  != null) {
				iCatalogos.bind(cmintxt, mintxt );
			} else {
				iCatalogos.bindNull(cmintxt);
			}
			
			if (filtro != null) {
				iCatalogos.bind(cfiltro, filtro );
			} else {
				iCatalogos.bindNull(cfiltro);
			}

			if (resultado != null) {
				iCatalogos.bind(cresultado, resultado );
			} else {
				iCatalogos.bindNull(cresultado);
			}

			if (dato  != null) {
				iCatalogos.bind(cdato, dato );
			} else {
				iCatalogos.bindNull(cdato);
			}
			
			// The null test is on getPreguntasMatriz(), while the value stored is the pregunta
			// argument. That argument is getPreguntaDeMatriz() for question rows and null for
			// answer rows.
			if(theForm.fields.elementAt(i).getPreguntasMatriz() != null){
				iCatalogos.bind(ctextopreg, pregunta);
			} else {
				iCatalogos.bindNull(ctextopreg);
			}
			
			// In the same way, tipospreg is gated on getTiposPreg() but takes the tipo argument,
			// which only the choice branch's question row fills.
			if(theForm.fields.elementAt(i).getTiposPreg() != null){
				iCatalogos.bind(ctipospreg,tipo);
			} else {
				iCatalogos.bindNull(ctipospreg);
			}
			
			// seleccion and tipo are both written only when the field's getTipo() is non-null.
			// seleccion has no null test of its own.
			if(theForm.fields.elementAt(i).getTipo()==null){
				iCatalogos.bindNull(cseleccion);
			}else{
				iCatalogos.bind(cseleccion, theForm.fields.elementAt(i).getSeleccion());
			}
						
			if(theForm.fields.elementAt(i).getTipo()==null){
				iCatalogos.bindNull(ctipo);
			}else{
				iCatalogos.bind(ctipo, theForm.fields.elementAt(i).getTipo());
			}
				
			// pregsgrupo is stored only for fields of type "grupo" (any case) that have a value;
			// every other field gets NULL. getType() is dereferenced here.
			if(theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo")){
				if(theForm.fields.elementAt(i).getPregsGrupo()==null){
					iCatalogos.bindNull(cpregsgrupo);
				}else{
					iCatalogos.bind(cpregsgrupo, theForm.fields.elementAt(i).getPregsGrupo());
				}
			} else {
				iCatalogos.bindNull(cpregsgrupo);
			}
				
			// Default text belongs to the question, so answer rows always store NULL here.
			if(pubrr == -1){//si es una pregunta
				
				if(theForm.fields.elementAt(i).getTextodefecto()==null){
					iCatalogos.bindNull(ctextodefecto);
				}else{
					iCatalogos.bind(ctextodefecto, theForm.fields.elementAt(i).getTextodefecto());
				}
			
			} else {// si es una respuesta
				iCatalogos.bindNull(ctextodefecto);
			}
			
			if(theForm.fields.elementAt(i).getOrdenrespuestas()!=null){
				iCatalogos.bind(cordenrespuestas, theForm.fields.elementAt(i).getOrdenrespuestas());
			} else {
				iCatalogos.bindNull(cordenrespuestas);
			}
			
			if(theForm.fields.elementAt(i).getRespuestasfijas()!=null){
				iCatalogos.bind(crespuestasfijas, theForm.fields.elementAt(i).getRespuestasfijas());
			} else {
				iCatalogos.bindNull(crespuestasfijas);
			}
			
			if(theForm.fields.elementAt(i).getPatron()!=null){
				iCatalogos.bind(cpatron, theForm.fields.elementAt(i).getPatron());
			} else {
				iCatalogos.bindNull(cpatron);
			}
			
			if(theForm.fields.elementAt(i).getTitulo()!=null){
				iCatalogos.bind(ctitulo, theForm.fields.elementAt(i).getTitulo());
			} else{
				iCatalogos.bindNull(ctitulo);
			}
			
			// mostrarmaxmin is stored as 1/0, while permitiratras below uses "Y"/"N".
			if(theForm.fields.elementAt(i).isMostrarMaxMin()){
				iCatalogos.bind(cmostrarMaxMin, 1);
			} else {
				iCatalogos.bind(cmostrarMaxMin, 0);
			}
			
			if(theForm.fields.elementAt(i).getOrdenpreguntas() != null){
				iCatalogos.bind(cordenpreguntas, theForm.fields.elementAt(i).getOrdenpreguntas());
			} else {
				iCatalogos.bindNull(cordenpreguntas);
			}
			
			if(theForm.fields.elementAt(i).getPreguntasfijas() != null){
				iCatalogos.bind(cpreguntasfijas, theForm.fields.elementAt(i).getPreguntasfijas());
			} else {
				iCatalogos.bindNull(cpreguntasfijas);
			}

			if(theForm.fields.elementAt(i).getAyuda() != null){
				iCatalogos.bind(cayuda,theForm.fields.elementAt(i).getAyuda());
			}else{
				iCatalogos.bindNull(cayuda);
			}

			if(theForm.fields.elementAt(i).getAyudares() != null){
				iCatalogos.bind(cayudares, theForm.fields.elementAt(i).getAyudares());
			} else{
				iCatalogos.bindNull(cayudares);
			}
			
			if(theForm.fields.elementAt(i).getAvisonocont() != null){
				iCatalogos.bind(cavisonocont, theForm.fields.elementAt(i).getAvisonocont());
			} else {
				iCatalogos.bindNull(cavisonocont);
			}
			
			if(theForm.fields.elementAt(i).isPermitiratras()){
				iCatalogos.bind(cpermitiratras, "Y");
			} else {
				iCatalogos.bind(cpermitiratras, "N");
			}
			
			if(theForm.fields.elementAt(i).getRespdef() != null){
				iCatalogos.bind(crespdef, theForm.fields.elementAt(i).getRespdef());
			} else {
				iCatalogos.bindNull(crespdef);
			}
			
			if(theForm.fields.elementAt(i).getPlantillaresp() != null){
				iCatalogos.bind(cplantillaresp, theForm.fields.elementAt(i).getPlantillaresp());
			} else {
				iCatalogos.bindNull(cplantillaresp);
			}
			
			if(theForm.fields.elementAt(i).getPlantillapreg() != null){
				iCatalogos.bind(cplantillapreg, theForm.fields.elementAt(i).getPlantillapreg());
			} else {
				iCatalogos.bindNull(cplantillapreg);
			}
			
			if(theForm.fields.elementAt(i).getMinotros() != null){
				iCatalogos.bind(cminotros, theForm.fields.elementAt(i).getMinotros());
			} else {
				iCatalogos.bindNull(cminotros);
			}
			
			if(theForm.fields.elementAt(i).getMaxotros() != null){
				iCatalogos.bind(cmaxotros, theForm.fields.elementAt(i).getMaxotros());
			} else {
				iCatalogos.bindNull(cmaxotros);
			}
			
			if(theForm.fields.elementAt(i).getOrdcopia() != null){
				iCatalogos.bind(cordcopia, theForm.fields.elementAt(i).getOrdcopia());
			} else{
				iCatalogos.bindNull(cordcopia);
			}
			
			if(theForm.fields.elementAt(i).getTipolabelresp() != null){
				iCatalogos.bind(ctipolabelresp, theForm.fields.elementAt(i).getTipolabelresp());
			} else {
				iCatalogos.bindNull(ctipolabelresp);
			}
			
			if(theForm.fields.elementAt(i).getTipolabelsubpreg() != null){
				iCatalogos.bind(ctipolabelsubpreg, theForm.fields.elementAt(i).getTipolabelsubpreg());
			} else{
				iCatalogos.bindNull(ctipolabelsubpreg);
			}
			
			if(theForm.fields.elementAt(i).getConfig() != null){
				iCatalogos.bind(cconfig, theForm.fields.elementAt(i).getConfig());
			} else{
				iCatalogos.bindNull(cconfig);
			}
			

			// nummaxelem is bound with no null check.
			iCatalogos.bind(cnummaxelem, theForm.fields.elementAt(i).getNummaxelem());
			
			// The long row id is cast to int. execute's -1 for a failed insert stays -1.
			return (int) iCatalogos.execute();
		}catch (Exception e) {				
			Log.e(tag, e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	
	/**
	 * Persistir multimedia de respuesta.
	 * 
	 * @param iMultimedia Inserter de la tabla multimedia.
	 * @param res Identificador del formulario.
	 * @param idcat Identificador del campo.
	 * @param required 
	 * @param i
	 * @param pubrr
	 */
	private void bindearMultimediaResp(DatabaseUtils.InsertHelper iMultimedia, Long res, int idcat, int required, int i, String pubrr) {
		// Writes at most one multimedia row, for the answer whose id is pubrr. It links that row
		// to the answer's catalogos row idcat and leaves pregunta NULL. The loop repeats the same
		// get(pubrr) on every pass. With a match, the row is written on the first pass and the
		// method returns. Without one, the NULL line is logged once per map entry and nothing is
		// stored.
		Utilidades ut = new Utilidades();
		
		// Obtener las columnas donde se persistirá la multimedia de respuesta.
		int midpub = iMultimedia.getColumnIndex("idpub");
		int midcat = iMultimedia.getColumnIndex("idcat");
		int mpregunta = iMultimedia.getColumnIndex("pregunta");
		int mrespuesta = iMultimedia.getColumnIndex("respuesta");
		int mformato = iMultimedia.getColumnIndex("formato");
		int murl = iMultimedia.getColumnIndex("url");
		int murllocal = iMultimedia.getColumnIndex("urllocal");
		
		// Persistir la multimedia de la respuesta.
		if(theForm.fields.elementAt(i).getMultimediaR().size() > 0){
			for(int x = 0; x < theForm.fields.elementAt(i).getMultimediaR().size(); x++){
				if(theForm.fields.elementAt(i).getMultimediaR().get(pubrr) != null){
					Log.i(tag, theForm.fields.elementAt(i).getPubpr() + " multi para " + pubrr + " = " + theForm.fields.elementAt(i).getMultimediaR().get(pubrr).toString());
					
					// The local file name is ider + field name + "-" + pubrr. For example, ider 7,
					// name "p3" and pubrr "41" give "7p3-41". The download happens before the
					// insert, while the transaction is open.
					String filename = theForm.getIder() + theForm.fields.elementAt(i).getName() + "-" +
							pubrr;
					
					String url = ut.DownloadFromUrl(context, theForm
							.fields.elementAt(i).getMultimediaR().get(pubrr)
							.getUrl(), filename, theForm.fields
							.elementAt(i).getMultimediaR().get(pubrr)
							.getFormato());
					
					iMultimedia.prepareForInsert();
					iMultimedia.bind(midpub, Integer.valueOf(String.valueOf(res)).intValue());
					// idcat is stored exactly as received, including -1 when the answer's
					// catalogos insert failed.
					iMultimedia.bind(midcat, Integer.valueOf(String.valueOf(idcat)).intValue());
					iMultimedia.bind(mrespuesta, theForm.fields.elementAt(i)
							.getMultimediaR().get(pubrr).getRasociada());
					iMultimedia.bind(mformato, theForm.fields.elementAt(i)
							.getMultimediaR().get(pubrr).getFormato());
					
					iMultimedia.bind(murl, theForm.fields.elementAt(i).getMultimediaR().get(pubrr).getUrl());
					iMultimedia.bind(murllocal, url);
					
					iMultimedia.bindNull(mpregunta);
					iMultimedia.execute();
					
					return;
				}
				Log.i(tag, theForm.fields.elementAt(i).getPubpr() + " multi para " + pubrr + " = NULL");
			}
		} 
	}
	
	/**
	 * Persistir multimedia de pregunta.
	 * 
	 * @param iMultimedia Inserter de la tabla multimedia.
	 * @param res Identificador de la publicación del formulario.
	 * @param idcatalogo Identificador del campo.
	 * @param i 
	 */
	private void bindearMultimedia(DatabaseUtils.InsertHelper iMultimedia, Long res, int idcatalogo, int i) {
		// Writes one multimedia row per question medium of field i, linked to the question's
		// catalogos row, with respuesta NULL. Each file name is ider + field name + position. For
		// example, ider 7, name "p3" and the second medium give "7p31". Each file is downloaded
		// just before its row is inserted.
		Utilidades ut = new Utilidades();
		
		// Obtener las columnas que necesito para persistir una multimedia.
		int midpub = iMultimedia.getColumnIndex("idpub");
		int midcat = iMultimedia.getColumnIndex("idcat");
		int mpregunta = iMultimedia.getColumnIndex("pregunta");
		int mrespuesta = iMultimedia.getColumnIndex("respuesta");
		int mformato = iMultimedia.getColumnIndex("formato");
		int murl = iMultimedia.getColumnIndex("url");
		int murllocal = iMultimedia.getColumnIndex("urllocal");
		
		// Each medium of a question gets its own row, as Flujo reads them (one Multimedia per
		// row of the catalog id), in file order.
		for (int x = 0; x < theForm.fields.elementAt(i).getMultimediaP().size(); x++) {
			Multimedia multi = theForm.fields.elementAt(i).getMultimediaP().get(x);
			String url = ut.DownloadFromUrl(context, multi.getUrl(), theForm.getIder() + theForm.fields.elementAt(i).getName() + x, multi.getFormato());
			iMultimedia.prepareForInsert();
			// Here intValue() narrows the id directly, which truncates an out-of-range value
			// silently. The other helpers go through Integer.valueOf on the string, which throws
			// instead.
			iMultimedia.bind(midpub, res.intValue());
			iMultimedia.bind(midcat, idcatalogo);
			iMultimedia.bind(mpregunta, multi.getPasociada());
			iMultimedia.bind(mformato, multi.getFormato());
			iMultimedia.bind(murl, multi.getUrl());
			iMultimedia.bind(murllocal, url);
			iMultimedia.bindNull(mrespuesta);
			iMultimedia.execute();
		}
	}
}
