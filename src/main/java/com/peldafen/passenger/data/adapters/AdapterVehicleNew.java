package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.VehicleType;

import java.util.ArrayList;

/**
 * Vehicle type rows: the type's name and a check mark that is selected on the selected row. Each
 * row's tag is its Holder, and a tap on it goes to the listener.
 */
public class AdapterVehicleNew extends RecyclerView.Adapter<AdapterVehicleNew.Holder> {
    private final LayoutInflater mInflater;
    private final View.OnClickListener mListener;
    private ArrayList<VehicleType> mData;
    private int mSelectedItem = -1;

    public AdapterVehicleNew(Context context, ArrayList<VehicleType> data, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mListener = listener;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public TextView mName;
        public View mCheckMark;

        Holder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.vehicle_name);
            mCheckMark = itemView.findViewById(R.id.vehicle_check);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(mInflater.inflate(R.layout.item_vehicle, parent, false));
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.mName.setText(mData.get(position).getName());
        holder.mCheckMark.setSelected(position == mSelectedItem);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(ArrayList<VehicleType> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Rows already bound keep their check mark until they are bound again.
     */
    public void setSelectedItem(int position) {
        mSelectedItem = position;
    }

    public VehicleType getItem(int position) {
        return mData.get(position);
    }
}
