// Stand-in for the AIMS map server connector (record set): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer.query;

import java.util.List;

public class Recordset {
	private final TableDesc tableDesc;
	private final List<String[]> rows;

	public Recordset(TableDesc tableDesc, List<String[]> rows) {
		this.tableDesc = tableDesc;
		this.rows = rows;
	}

	public TableDesc getTableDesc() { return tableDesc; }
	public int getCount() { return rows.size(); }
	public Record getRecords(int index) { return new Record(rows.get(index)); }
}
