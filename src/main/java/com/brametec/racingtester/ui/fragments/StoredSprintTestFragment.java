package com.brametec.racingtester.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brametec.racingtester.R;
import com.brametec.racingtester.db.DecelerationDbAdapter;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.interfaces.ActionModeListener;
import com.brametec.racingtester.ui.interfaces.SelectionController;
import com.brametec.racingtester.ui.activities.TestResult;

import java.util.ArrayList;
import java.util.List;

public class StoredSprintTestFragment extends Fragment implements ActionModeListener {

    // Private data
    private List<String> comments = new ArrayList<String>();  // Guarda los comentarios de los test finalizados.
    /**
     * Index-aligned with comments, so row i shows comments[i] and opens the test with id
     * entryIds[i].
     */
    private List<Integer> entryIds = new ArrayList<Integer>();  // Guarda los ids de los test finalizados.
    private ArrayAdapter<String> adapter;
    private DecelerationDbAdapter database;
    private View rootView = null;
    private ListView listView;
    private boolean empty = true;
    private SelectionController selectionCallbacks = null;

    /**
     * Genera la lista de tests finalizados mostrados por el fragement. Recogemos los datos de la base de datos.
     */
    private void reloadEntries(){

        // Limpiamos las listas
        comments.clear();
        entryIds.clear();

        // Nos conectamos con la base de datos.
        database = new DecelerationDbAdapter(getActivity());
        database.open();

        android.database.Cursor cursor = database.fetchAll();   // Obtenemos los datos de los tests finalizados.

        // An empty table leaves the list hidden and without click listeners.
        if(cursor.moveToFirst()){

            empty = false;
            do{
                comments.add(cursor.getString(cursor.getColumnIndex("comment")));
                entryIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
            }while(cursor.moveToNext());
        }
        else
            empty = true;
        cursor.close();


        database.close();

        // Creamos el listener para cuando pinchemos en un test, y se nos muestre la información de dicho test.
        if(!empty) {

            listView.setVisibility(View.VISIBLE);
            // Registramos la lista para el menú contextual.
            registerForContextMenu(listView);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // A long press starts selection only outside action mode; during action mode
                    // it is left unhandled.
                    if (!selectionCallbacks.isActionMode()) {
                        // Entramos en modo "Action mode".
                        selectionCallbacks.startSelectionMode();
                        selectionCallbacks.selectItem(entryIds.get(position));
                        listView.setItemChecked(position, true);
                        selectionCallbacks.updateTitle();
                        return true;
                    }
                    else
                        return false;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Outside action mode a tap opens the stored result; inside it, the tap
                    // toggles the row's selection.
                    if (!selectionCallbacks.isActionMode()) {
                        // Conectamos con la base de datos para obtener todos los datos correspondientes al test pincha
                        database.open();
                        Cursor userInputData = database.fetch(entryIds.get(position));
                        database.close();

                        // Guardamos los datos sobre cual ha sido el tiempo y la distancia necesarios para alcanzar unas metas de velocidad:
                        float[] speedGoalsTime = new float[4];
                        float[] speedGoalsDistance = new float[4];

                        String comment = userInputData.getString(userInputData.getColumnIndex("comment"));
                        String route = userInputData.getString(userInputData.getColumnIndex("route"));

                        // Index 0 holds the lowest speed band and index 3 the highest; for
                        // example, speedGoalsTime[1] is the time taken to drop from 100 to 50.
                        speedGoalsTime[3] = userInputData.getFloat(userInputData.getColumnIndex("time_200_150"));
                        speedGoalsTime[2] = userInputData.getFloat(userInputData.getColumnIndex("time_150_100"));
                        speedGoalsTime[1] = userInputData.getFloat(userInputData.getColumnIndex("time_100_50"));
                        speedGoalsTime[0] = userInputData.getFloat(userInputData.getColumnIndex("time_50_0"));
                        speedGoalsDistance[3] = userInputData.getFloat(userInputData.getColumnIndex("distance_200_150"));
                        speedGoalsDistance[2] = userInputData.getFloat(userInputData.getColumnIndex("distance_150_100"));
                        speedGoalsDistance[1] = userInputData.getFloat(userInputData.getColumnIndex("distance_100_50"));
                        speedGoalsDistance[0] = userInputData.getFloat(userInputData.getColumnIndex("distance_50_0"));

                        int test_in_meters = userInputData.getInt(userInputData.getColumnIndex("IN_METERS"));

                        // Creamos el Intent para ir a la llamar a un activity que nos mostrará los datos del test que se quiere visualizar.
                        Intent launchResultActivity = new Intent(getActivity(), TestResult.class);
                        // This list sends TEST_TYPE 2 with only the two speed-band arrays; the
                        // timed list sends TEST_TYPE 1 with six arrays.
                        launchResultActivity.putExtra("TEST_TYPE", 2);
                        launchResultActivity.putExtra("NAME", comment);
                        launchResultActivity.putExtra("speedGoalsTime", speedGoalsTime);
                        launchResultActivity.putExtra("speedGoalsDistance", speedGoalsDistance);
                        launchResultActivity.putExtra("realTest", false);
                        launchResultActivity.putExtra("ROUTE", Utils.parseRoute(route));


                        // Le asignamos el ID del test.
                        launchResultActivity.putExtra("ENTRY_ID", userInputData.getInt(userInputData.getColumnIndex("_id")));
                        userInputData.close();

                        // Only a stored value of 1 maps to IN_METERS true.
                        if(test_in_meters == 1)
                            launchResultActivity.putExtra("IN_METERS", true);
                        else
                            launchResultActivity.putExtra("IN_METERS", false);

                        // Empezamos la Activity que nos muestra todos los datos del test
                        startActivity(launchResultActivity);
                    }
                    // Select or de-select the item
                    else {
                        // The flag returned by toggleItem becomes the row's checked state.
                        boolean selected = selectionCallbacks.toggleItem(entryIds.get(position));
                        listView.setItemChecked(position, selected);
                    }
                }
            });
        }
        else{
            listView.setVisibility(View.GONE);
        }

        // Asignamos los elementos de la lista al ArrayAdapter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, comments);
        else
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, comments);

        // From API 11 the activated row layout highlights checked rows; earlier versions fall back
        // to the plain layout.
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_view, container, false);

        listView = (ListView)rootView.findViewById(R.id.listView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Callbacks
        if (activity instanceof SelectionController) {
            selectionCallbacks = (SelectionController) activity;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 2 must match the case in the context-item handler below; any other id falls
        // through to super there.
        menu.add(0, 2, 0, getResources().getString(R.string.mDelete));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // ArrayAdapter.getItemId returns the position itself, so this equals info.position.
        position = (int) adapter.getItemId(info.position);
        switch (item.getItemId()) {
            case 2:
                database.open();
                database.delete(entryIds.get(position));
                // An int position selects removal by index, which keeps entryIds and comments
                // aligned.
                entryIds.remove(position);
                comments.remove(position);

                // Si la lista está vacía, mostramos un mensaje diciendo que no hay tests pasados guardados.
                if(database.getCount() == 0){
                    // The placeholder row has no id in entryIds, so both the tap and long-press
                    // listeners are removed.
                    comments.add(getString(R.string.noStored));
                    unregisterForContextMenu(listView);
                    listView.setOnItemClickListener(null);
                    listView.setOnItemLongClickListener(null);
                }
                database.close();

                adapter.notifyDataSetChanged();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadEntries();
    }

    @Override
    public void deleteSelected(ArrayList<Integer> selection) {
        database.open();
        for(Integer i : selection) {
            database.delete(i);
            // With an Integer argument this resolves to List.remove(Object), so the id is removed
            // by value.
            entryIds.remove(i);
        }
        database.close();
        // Rebuilding from the database realigns both lists after the removals.
        reloadEntries();
    }

    @Override
    public void onActionModeFinished() {
        // Clearing the choices and requesting a layout makes the rows redraw unselected.
        listView.clearChoices();
        listView.requestLayout();
    }
}
