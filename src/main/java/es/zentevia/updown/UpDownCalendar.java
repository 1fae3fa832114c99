/*
 * Runs a background sync for the calendar variant of UpDown. While a modal progress dialog is
 * shown, the task loads the active user, registers the device, uploads saved publications, runs
 * the downloads and messages, and then fetches community users for the publications of type "15"
 * and then "14". Each database use calls setManejador, opens through manejadorbd and closes with
 * cerrarBasedatos. The inherited fields db, manejadorbd, idrUsr, tipousuario and uriServidor are
 * shared state: doInBackground fills the user fields before descargarUsuarios reads them. At the
 * end the dialog is dismissed and either the system messages run or the activity finishes.
 */
package es.zentevia.updown;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.bd.UsuarioComunidadAccesoBD;
import es.zentevia.enquest_survey_calendar.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Usuario;
import es.zentevia.estructura.UsuarioComunidad;
import es.zentevia.pasarela.Parser_Usuario_Comunidad;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UpDownCalendar extends UpDown
{
    /**
     * Set from the launching intent's "actualizar" extra, which defaults to false.
     */
    private boolean actualizar=false;


    /**
     * An AsyncTask whose three steps run in order: dialog setup on the UI thread, the sync on a
     * worker thread, then dismissal on the UI thread.
     */
    public class TareaCalendar extends AsyncTask<Void, Void, Void>
    {
        private AlertDialog  alert = new AlertDialog.Builder(UpDownCalendar.this).create();
        private View v;
        private TextView text;
        private ProgressBar pb;

        @Override
        protected void onPreExecute()
        {
            // The popup is inflated with no parent, then used as the content of the dialog created
            // above.
            v = getLayoutInflater().inflate(R.layout.popupupdown, null);
            alert.setView(v);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(com.dm.zbar.android.scanner.R.string.app_name);
            // The dialog cannot be cancelled, and its button is hidden below, so only
            // onPostExecute can close it.
            alert.setCancelable(false);
            text = (TextView) v.findViewById(R.id.TextView01);
            text.setText(R.string.popup_actualizando_datos);
            // Stored in the fields inherited from UpDown rather than in the task's own fields.
            progressPercentage=(TextView) v.findViewById(R.id.percentProgress);
            progressBar=(ProgressBar)v.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);
            Button btn = (Button) v.findViewById(R.id.Button01);
            btn.setVisibility(View.GONE);
            alert.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.i(tag, "Entra en tarea codec");
            setManejador();
            db = manejadorbd.getReadableDatabase();

            UsuarioAccesoBD usuarioBD = new UsuarioAccesoBD();
            // Only the user found as active with the argument "1" is loaded into UpDown's fields. If
            // none is found, their previous values are kept for every later call.
            Usuario usr = usuarioBD.findUsuarioActivo(db, "1");

            manejadorbd.cerrarBasedatos(db);

            if (usr != null)
            {
                // These copies feed later calls; descargarUsuarios sends idrUsr and tipousuario to
                // the server.
                idUsr = usr.getId();
                idrUsr = usr.getIdr();
                idGfk = usr.getIdGfk();
                idgcm = usr.getIdgcm();
                tipousuario = usr.getTipoUsuario();
            }

            manejadorbd.cerrarBasedatos(db);

            setRegisterDevice();

            // The closed db handle is passed along; subida opens its own through manejadorbd.
            GestionCuestionariosCodec gestionCuestionariosCodec = new GestionCuestionariosCodec(getApplicationContext(), manejadorbd, db, uriServidor);


            // Subir los cuestionarios
            gestionCuestionariosCodec.subida();

            // Runs even when subida returned false, because its result is not checked.
            Descargas();

            getMensajes();
			
			setManejador();

            db = manejadorbd.getReadableDatabase();

            PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();
            // A publication of type "15", if one exists, supplies the survey and planning ids for
            // the first user download.
            Encuesta enc = publicacionAccesoBD.findPublicacionTipo(db, "15");

            manejadorbd.cerrarBasedatos(db);

            if (enc != null)
            {
                // The ids go out as strings and are parsed back to int inside descargarUsuarios.
                descargarUsuarios(Integer.toString(enc.getIder()), Integer.toString(enc.getIdpuber()));
            }

            setManejador();

            db = manejadorbd.getReadableDatabase();
            // The same accessor is reused for the type "14" lookup, which runs after the type "15"
            // download.
            enc = publicacionAccesoBD.findPublicacionTipo(db, "14");

            manejadorbd.cerrarBasedatos(db);

            if (enc != null)
            {
                descargarUsuarios(Integer.toString(enc.getIder()), Integer.toString(enc.getIdpuber()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            alert.dismiss();

            // Then the system messages, unless the caller asked not to show them (they finish the
            // activity); result 1 whatever the uploads and downloads reported.
            if (mostrarMensajes) new TareaMensajeSistema().execute(); else finishActivitySetResult(1);
        }
    }
    /****************************************************************************************************************************/
    /*																															*/
    /*		Actualizar las publicaciones de CODEC																					*/
    /*																															*/
    /****************************************************************************************************************************/

    @Override
    protected void setTareaActualizacion()
    {
        // Read before the task starts, so the flag is set by the time the task runs.
        actualizar = this.getIntent().getBooleanExtra("actualizar", false);

        TareaCalendar t = new TareaCalendar();
        t.execute();
    }

    /****************************************************************************************************************************/
    /*																															*/
    /*		Descargar la lista de los usuarios de la comunidad y guardarlos en la base de datos								*/
    /*																															*/
    /****************************************************************************************************************************/

    protected void descargarUsuarios(String id_encuesta, String id_planificacion)
    {
        // The writable database stays open through the server parse and the whole loop, and is
        // closed at the end even when an exception was caught.
        setManejador();
        db = manejadorbd.getWritableDatabase();
        int res = 0;

        try
        {
            Parser_Usuario_Comunidad puc = new Parser_Usuario_Comunidad(getApplicationContext());
            // If no active user was found, idrUsr and tipousuario keep whatever values they held
            // before.
            List<UsuarioComunidad> usuarios = puc.parser_usuarios_comunidad(uriServidor, Integer.toString(idrUsr), tipousuario, id_encuesta, id_planificacion);
            UsuarioComunidad buscado;

            // A null list writes nothing, and the method still closes the database.
            if (usuarios != null)
            {
                for (UsuarioComunidad usuC: usuarios)
                {
                    UsuarioComunidadAccesoBD usuarioComBD = new UsuarioComunidadAccesoBD();
                    // Each user is tagged with the arguments, so the lookup key is idremoto plus
                    // survey id plus planning id. A non-numeric argument throws
                    // NumberFormatException, which the general catch logs, and the remaining users
                    // are skipped.
                    usuC.setIder(Integer.parseInt(id_encuesta));
                    usuC.setIdpuber(Integer.parseInt(id_planificacion));
                    buscado = usuarioComBD.getUsuarioComunidadById(db, usuC.getIdremoto(), usuC.getIder(), usuC.getIdpuber());

                    if (buscado == null)
                    {
                        // The long result is cast to int, and only a value other than -1 is logged
                        // as an insert.
                        if ((int)usuarioComBD.insertarUsuarioComunidad(db, usuC.getId(), usuC.getIdremoto(), usuC.getLogin(), usuC.getNombre(), usuC.getParams(), usuC.getIder(), usuC.getIdpuber()) != -1)
                        {
                            Log.i(tag, "Usu: " + usuC.getId() + " insertado.");
                        }
                    }
                    else
                    {
                        // Keeps the existing local id so the update targets the row already stored
                        // rather than the id parsed from the server.
                        usuC.setId(buscado.getId());
                        res = (int)usuarioComBD.updateUsuarioComunidad(db, usuC.getId(), usuC.getIdremoto(), usuC.getLogin(), usuC.getNombre(), usuC.getParams(), usuC.getIder(), usuC.getIdpuber());

                        // A result of 0 means nothing is logged for this user.
                        if (res != 0)
                        {
                            Log.i(tag, "Usu: " + usuC.getId() + " actualizado.");
                        }
                    }
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            // Every catch logs under the same prefix and does not rethrow, so a failure ends the
            // loop early but still reaches the close below.
            lw.writeExceptionLog(tag+":ObtenerUsuarios:", e);
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            lw.writeExceptionLog(tag+":ObtenerUsuarios:", e);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            lw.writeExceptionLog(tag+":ObtenerUsuarios:", e);
            e.printStackTrace();
        }
        manejadorbd.cerrarBasedatos(db);
    }

}
