/*
 * Turns a flat list of symptom records into a sectioned list for a ListView. loadRecords walks the
 * input once and inserts a header row whenever the body part changes; `records` and
 * `checkedStates` are parallel lists indexed by list position, and `sectionPositions` marks which
 * indices are headers. getView draws a header or a symptom row with a checkbox, and each checkbox
 * writes back into `checkedStates`. getCheckedRecords collects the rows still checked. A time
 * picker built in the constructor writes the chosen time into the record at `selectedPosition`,
 * the row whose checkbox was last toggled.
 */
package com.ralsavik.tcm.activities.observation.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.orhanobut.logger.Logger;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.CustomSymptomStore;
import com.ralsavik.tcmmodule.models.symptom.Body;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;
import com.ralsavik.tcmmodule.util.ResourceUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TreeSet;

public class SymptomRecordAdapter extends BaseAdapter {
	
	// data structure
	private ArrayList<SymptomRecord> records = new ArrayList<SymptomRecord>() ; 
	/**
	 * Same length and order as `records`: header rows start false and symptom rows start true.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();	
	/**
	 * Indices of header rows, looked up by getItemViewType to pick the row layout.
	 */
	private TreeSet<Integer> sectionPositions = new TreeSet<Integer>(); 
	private Context context ;
	private LayoutInflater inflater;
	/**
	 * Set by the checkbox listener and read by updateTime; it is 0 until a checkbox changes.
	 */
	private int selectedPosition;
	private String selectedTime;
	private TimePickerDialog timePickerDialog;
	
	public SymptomRecordAdapter(Context context, ArrayList<SymptomRecord> records) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// 分组加入records
		loadRecords(records);
		
		// setup time picker 
		setupTimePicker();
	}


	/**
	 * Grouping only compares each record with the previous kept one. Body parts A, A, B, A give 7
	 * rows: header A, A, A, header B, B, header A, A. Skipped records leave `prevBodyPart`
	 * unchanged.
	 */
	private void loadRecords(ArrayList<SymptomRecord> inRecords) {
		String prevBodyPart = "";
		for (SymptomRecord record: inRecords) {
			// skip records with an empty symptom code
			if (record.isEmptyCode())
				continue;
			
			// Throws if a record's body part is null.
			if (record.getBodyPart().equals(prevBodyPart)) {
				this.records.add(record);
				checkedStates.add(true);
			} else {
				// a new body part starts a section header row
				SymptomRecord bodyPartRecord = new
						   SymptomRecord(record.getBodyPart(),"");
				this.records.add(bodyPartRecord);
				checkedStates.add(false);		
				// The header was just appended, so its index is size - 1.
				sectionPositions.add(this.records.size()-1);
				prevBodyPart = record.getBodyPart();
				
				this.records.add(record);
				checkedStates.add(true);				
			}
		}
	}
		
	
	@Override
	public int getViewTypeCount() {
		// Type 0 is a symptom row and type 1 is a header, matching getItemViewType.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return sectionPositions.contains(position) ? 1: 0;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they follow the row order rather than the record.
		return position;
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view ;

		int type = getItemViewType(position);
		String bodyPart = records.get(position).getBodyPart();
		String symptomCode = records.get(position).getSymptomCode();
		String timestamp = records.get(position).getTime();
		
		
		// 症狀資訊
		if (type == 0) {
			// A new view is inflated on every call and `convertView` is not reused.
			view = inflater.inflate(R.layout.symptom_item, parent, false);			
			TextView itemText = (TextView) view.findViewById(R.id.symptom_item_text);
			// CUSTOM rows show the stored code text as is; other rows resolve it through
			// CustomSymptomStore.pullCode.
			if(bodyPart.equals("CUSTOM")){
				itemText.setText(symptomCode);
			}else {
				itemText.setText(CustomSymptomStore.pullCode(this.context , symptomCode));				
			}
			final CheckBox selectCheck = (CheckBox) view.findViewById(R.id.symptom_item_check);
			if (checkedStates.get(position)){
				selectCheck.setChecked(true);
			} else {
				selectCheck.setChecked(false);
			}
			
			// The listener is attached after setChecked, so restoring the saved state does not
			// fire it or overwrite `checkedStates`.
			selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selectedPosition = position;
					checkedStates.set(selectedPosition, isChecked);
					// Redraws the list so every row reflects the updated state list.
					notifyDataSetChanged();
				}
			});		
		
		// 分組資訊
		} else {
			view = inflater.inflate(R.layout.symptomrecord_section, parent, false);	
			// Header rows do not react to taps, so only symptom rows respond.
			view.setClickable(false);
			view.setOnClickListener(null);
			
			// get the bodypart localized string
			TextView textview_bodypart = (TextView)view.findViewById(R.id.textview_bodypart);
			textview_bodypart.setText(getBodyPartLabel(bodyPart));
			
		}
		
		return view;
	}



	/**
	 * Null gives "", and CUSTOM maps to the string resource "bodypart_custom". Any other name maps
	 * to its code as two uppercase hex digits: code 10 gives "0A", which looks up "bodypart_0A".
	 */
	private String getBodyPartLabel(String bodyPartName) {
		if (bodyPartName == null) {
			return "";
		} else {
			String bodypartID = "";
			
			if (bodyPartName.equals("CUSTOM")) {
				return ResourceUtils.getStringByName(this.context, "bodypart_custom");
			} else {
				int bodypartCode = Body.getBodyPartCodeByName(bodyPartName);
				bodypartID = String.format("%02X", bodypartCode);
				return ResourceUtils.getStringByName(this.context, "bodypart_"+bodypartID);
			}
		}
	}


	// Choose the time of the selected record
	private void setupTimePicker()
	{
		// The picker starts at the hour and minute when the adapter is built, and `false` selects
		// 12-hour display.
		GregorianCalendar calendar = new GregorianCalendar();
		timePickerDialog = new TimePickerDialog(this.context,
				new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						updateTime(hourOfDay, minute) ;
						Logger.v(selectedTime);
					}
				}, calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE), false);
	}

	private void updateTime(int hourOfDay, int minute) {
		// The time is zero-padded as HH:mm, so hour 9 and minute 5 give "09:05".
		selectedTime = String.format("%02d:%02d", hourOfDay, minute);
		// Writes into whichever row was last toggled, then redraws.
		records.get(selectedPosition).setTime(selectedTime);
		notifyDataSetChanged();
	}
	
	
	public  ArrayList<SymptomRecord> getCheckedRecords(){
		ArrayList<SymptomRecord> checkedRecords = new ArrayList<SymptomRecord>();
		
		// Header rows stay false because only symptom rows get a checkbox listener, so they are
		// never returned.
		for (int index = 0; index < checkedStates.size(); index++) {
			if (checkedStates.get(index)) {
				checkedRecords.add(records.get(index));
			}
		}
		
		// nothing checked: return a single placeholder record
		if (checkedRecords.size() == 0) {
			// The result is never empty: when nothing is checked it holds one record built from
			// "00" and "0000".
			checkedRecords.add(new SymptomRecord("00", "0000"));
		}
		
		return checkedRecords;
	}

}
