// Stand-in for the AIMS map server connector (feature layer): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer;

import java.util.ArrayList;
import java.util.List;

import com.esri.aims.mtier.model.map.layer.geocode.AddressMatchInputs;
import com.esri.aims.mtier.model.map.layer.query.Filter;
import com.esri.aims.mtier.model.map.layer.query.Recordset;
import com.esri.aims.mtier.model.map.layer.query.TableDesc;

import gishost.SampleSite;

public class FeatureLayer extends Layer {
	private final SampleSite.LayerInfo layer;
	private Filter filter;

	public FeatureLayer(SampleSite.LayerInfo layer) {
		this.layer = layer;
		this.id = String.valueOf(layer.id);
		this.name = layer.name;
	}

	public String getFeatureClass() {
		return layer.geometry == SampleSite.POINT ? "point" : layer.geometry == SampleSite.LINE ? "line" : "polygon";
	}

	/** The layer's table description, with no rows until a feature request is sent. */
	public Recordset getRecordset() {
		List<String> names = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (SampleSite.Field f : layer.fields) {
			names.add(f.name);
			types.add(f.type == SampleSite.STRING ? 12 : f.type == SampleSite.DATE ? 91 : 4);
		}
		names.add("#SHAPE#");
		types.add(-98);
		return new Recordset(new TableDesc(names, types), new ArrayList<>());
	}

	public void setFilterObject(Filter filter) { this.filter = filter; }

	public Recordset query() {
		List<String[]> rows = new ArrayList<>();
		List<String> fields = filter == null ? new ArrayList<>() : filter.getSubFields();
		for (String[] row : layer.rows) {
			String[] values = new String[fields.size()];
			for (int i = 0; i < values.length; i++)
				for (int j = 0; j < layer.fields.size(); j++)
					if (layer.fields.get(j).name.equalsIgnoreCase(fields.get(i)))
						values[i] = row[j];
			rows.add(values);
		}
		return new Recordset(getRecordset().getTableDesc(), rows);
	}

	/** Sample layers are not set up for address matching. */
	public AddressMatchInputs getAddressMatchInputs() { return null; }
}
