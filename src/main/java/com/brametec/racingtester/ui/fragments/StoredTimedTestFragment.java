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
import com.brametec.racingtester.db.AccelerationDbAdapter;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.interfaces.ActionModeListener;
import com.brametec.racingtester.ui.interfaces.SelectionController;
import com.brametec.racingtester.ui.activities.TestResult;

import java.util.ArrayList;
import java.util.List;

/**
 Fragment encargado de mostrar la lista de test finalizados.
 */
public class StoredTimedTestFragment extends Fragment implements ActionModeListener {

    // Private data
    private List<String> comments = new ArrayList<String>();  // Guarda los comentarios de los test finalizados.
    /**
     * Kept index-aligned with comments: row i of the list shows comments[i] and refers to the test
     * with id entryIds[i].
     */
    private List<Integer> entryIds = new ArrayList<Integer>();  // Guarda los ids de los test finalizados.
    private ArrayAdapter<String> adapter;
    private AccelerationDbAdapter database;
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
        // Both lists are cleared together so that their alignment with the rows holds after the
        // reload.
        entryIds.clear();

        // Nos conectamos con la base de datos.
        database = new AccelerationDbAdapter(getActivity());
        database.open();

        android.database.Cursor cursor = database.fetchAll();   // Obtenemos los datos de los tests finalizados.

        // With no stored tests, empty is set to true, no click listeners are attached and the list
        // is hidden below.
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
        if(!empty){

            listView.setVisibility(View.VISIBLE);
            // Registramos la lista para el menú contextual.
            registerForContextMenu(listView);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // A long press starts selection only when no action mode is running; during
                    // action mode it is left unhandled.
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
                        // Array sizes follow the stored columns: four speed marks (50, 75, 100,
                        // 125), three time marks (10 s, 20 s, 30 s) and two distance marks (500 m,
                        // 1000 m).
                        float[] speedGoalsDistance = new float[4];

                        // Guardamos los datos sobre cual ha sido la velocidad y la distancia alcanzada en unas metas de tiempo:
                        float[] timeGoalsSpeed = new float[3];
                        float[] timeGoalsDistance = new float[3];

                        // Guardamos los datos sobre cual ha sido la velocidad y el tiempo necesario para alcanzar unas metas de distancia:
                        float[] distanceGoalsSpeed = new float[2];
                        float[] distanceGoalsTime = new float[2];

                        String comment = userInputData.getString(userInputData.getColumnIndex("comment"));
                        String route = userInputData.getString(userInputData.getColumnIndex("route"));
                        speedGoalsTime[0] = userInputData.getFloat(userInputData.getColumnIndex("time_50"));
                        speedGoalsTime[1] = userInputData.getFloat(userInputData.getColumnIndex("time_75"));
                        speedGoalsTime[2] = userInputData.getFloat(userInputData.getColumnIndex("time_100"));
                        speedGoalsTime[3] = userInputData.getFloat(userInputData.getColumnIndex("time_125"));
                        speedGoalsDistance[0] = userInputData.getFloat(userInputData.getColumnIndex("distance_50"));
                        speedGoalsDistance[1] = userInputData.getFloat(userInputData.getColumnIndex("distance_75"));
                        speedGoalsDistance[2] = userInputData.getFloat(userInputData.getColumnIndex("distance_100"));
                        speedGoalsDistance[3] = userInputData.getFloat(userInputData.getColumnIndex("distance_125"));
                        timeGoalsSpeed[0] = userInputData.getFloat(userInputData.getColumnIndex("speed_10s"));
                        timeGoalsSpeed[1] = userInputData.getFloat(userInputData.getColumnIndex("speed_20s"));
                        timeGoalsSpeed[2] = userInputData.getFloat(userInputData.getColumnIndex("speed_30s"));
                        timeGoalsDistance[0] = userInputData.getFloat(userInputData.getColumnIndex("distance_10s"));
                        timeGoalsDistance[1] = userInputData.getFloat(userInputData.getColumnIndex("distance_20s"));
                        timeGoalsDistance[2] = userInputData.getFloat(userInputData.getColumnIndex("distance_30s"));
                        distanceGoalsSpeed[0] = userInputData.getFloat(userInputData.getColumnIndex("speed_500m"));
                        distanceGoalsSpeed[1] = userInputData.getFloat(userInputData.getColumnIndex("speed_1000m"));
                        distanceGoalsTime[0] = userInputData.getFloat(userInputData.getColumnIndex("time_500m"));
                        distanceGoalsTime[1] = userInputData.getFloat(userInputData.getColumnIndex("time_1000m"));

                        int test_on_meters = userInputData.getInt(userInputData.getColumnIndex("IN_METERS"));

                        // Creamos el Intent para ir a la llamar a un activity que nos mostrará los datos del test que se quiere visualizar.
                        Intent launchResultActivity = new Intent(getActivity(), TestResult.class);
                        // Entries from this list are always sent with TEST_TYPE 1 and realTest
                        // false; the sprint list sends TEST_TYPE 2.
                        launchResultActivity.putExtra("TEST_TYPE", 1);
                        launchResultActivity.putExtra("NAME", comment);
                        launchResultActivity.putExtra("ROUTE", Utils.parseRoute(route));
                        launchResultActivity.putExtra("speedGoalsTime", speedGoalsTime);
                        launchResultActivity.putExtra("speedGoalsDistance", speedGoalsDistance);
                        launchResultActivity.putExtra("timeGoalsDistance", timeGoalsDistance);
                        launchResultActivity.putExtra("timeGoalsSpeed", timeGoalsSpeed);
                        launchResultActivity.putExtra("distanceGoalsSpeed", distanceGoalsSpeed);
                        launchResultActivity.putExtra("distanceGoalsTime", distanceGoalsTime);
                        launchResultActivity.putExtra("realTest", false);


                        // The flag is stored as an integer; only 1 maps to IN_METERS true, and any
                        // other value maps to false.
                        if(test_on_meters == 1)
                            launchResultActivity.putExtra("IN_METERS", true);
                        else
                            launchResultActivity.putExtra("IN_METERS", false);

                        // Le asignamos el ID del test.
                        launchResultActivity.putExtra("ENTRY_ID", userInputData.getInt(userInputData.getColumnIndex("_id")));
                        userInputData.close();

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

        // From API 11 the adapter uses the activated row layout, so checked rows show highlighted
        // in action mode; earlier versions use the plain layout.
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
    public void onCreateContextMenu (ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo){

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, getResources().getString(R.string.mDelete));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // ArrayAdapter.getItemId returns the position itself, so this equals info.position.
        position = (int) adapter.getItemId(info.position);
        // Only item id 1, the one added in onCreateContextMenu, is handled here; any other id goes
        // to super.
        switch (item.getItemId()) {
            case 1:
                database.open();
                database.delete(entryIds.get(position));
                // An int position selects List.remove(int), which removes by index and keeps
                // entryIds and comments aligned.
                entryIds.remove(position);
                comments.remove(position);

                // Si la lista está vacía, mostramos un mensaje diciendo que no hay tests pasados guardados.
                if(database.getCount() == 0){
                    // The placeholder row has no matching entry in entryIds, so the tap and
                    // long-press listeners are removed to keep them from looking up an id.
                    comments.add(getString(R.string.noStored));
                    unregisterForContextMenu(listView);
                    listView.setOnItemClickListener(null);
                    listView.setOnItemLongClickListener(null);
                }
                database.close();

                // The adapter shows the comments list directly, so after the in-place changes a
                // refresh is enough.
                adapter.notifyDataSetChanged();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lists, listeners and adapter are rebuilt from the database on every call.
        reloadEntries();
    }

    @Override
    public void deleteSelected(ArrayList<Integer> selection) {
        database.open();
        for(Integer i : selection) {
            database.delete(i);
            // With an Integer argument this resolves to List.remove(Object), so the id is removed
            // by value, not by position.
            entryIds.remove(i);
        }
        database.close();
        // Rebuilding from the database realigns comments and entryIds after the removals.
        reloadEntries();
    }

    @Override
    public void onActionModeFinished() {
        // Clearing the choices and requesting a layout makes the rows redraw without their checked
        // state.
        listView.clearChoices();
        listView.requestLayout();
    }
}
