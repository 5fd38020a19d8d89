/*
 * Feeds a RecyclerView with the module list passed to the constructor. The adapter keeps a
 * reference to that list, so callers change it and then call a notify method. Each row is inflated
 * with the click listener held when it is created. Each bind writes the module id, its
 * description, and a line joining house, unit and type name.
 */
package garsavik.myduino;

import garsavik.myduino.utils.Module;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The {@link android.support.v7.widget.RecyclerView.Adapter} class that binds modules to views.
 * The row's R.id.id holds the module id, which the fragments read back on a click.
 */
public class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ViewHolder> {

    /**
     * The list is shared with X10Home, so changes appear after a notify call.
     */
    private ArrayList<Module> modules;

    /**
     * Holds the row's three TextViews so that recycled rows skip the view lookups.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder{

        TextView id;
        TextView description;
        TextView details;

        ViewHolder(View itemView) {
            super(itemView);

            // R.id.id holds the module id that the click handlers read back.
            id = itemView.findViewById(R.id.id);
            description = itemView.findViewById(R.id.module_description);
            details = itemView.findViewById(R.id.module_details);
        }
    }


    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;


    public ModuleAdapter(Context context, ArrayList<Module> modules){
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.modules = modules;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.element_list_modules, parent, false);
        // Rows created before setOnClickListener keep a null listener, so the listener must be set
        // before the adapter builds rows.
        v.setOnClickListener(onClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position comes from RecyclerView and is within getItemCount, which is the size of
        // the same list.
        Module module = modules.get(position);
        holder.id.setText(module.getId());
        holder.description.setText(module.getDescription());
        // For example "A3 - Dimmer".
        holder.details.setText(module.getHouse() + module.getUnit() + " - " + module.getType().getName());
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }
}
