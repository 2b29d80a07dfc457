import com.graphhopper.GraphHopper;
import com.graphhopper.util.CmdArgs;

/**
 * Imports an OSM XML file into a GraphHopper 0.3 graph folder, set up as the app loads it:
 * forMobile() and CH shortcuts for "fastest", with one vehicle only, since the app's requests
 * name no vehicle and GraphHopper then takes the single encoder of the graph.
 * Usage: ImportGraph streets.osm graphFolder FOOT|CAR
 */
public class ImportGraph {
	public static void main(String[] args) {
		CmdArgs cmdArgs = new CmdArgs()
				.put("osmreader.osm", args[0])
				.put("graph.location", args[1])
				.put("osmreader.acceptWay", args[2])
				// Small segments keep the files small; the segment size is stored in each file.
				.put("graph.dataaccess.segmentSize", "4096")
				// The default (200) would drop the whole small street grid as a subnetwork.
				.put("prepare.minNetworkSize", "1");
		GraphHopper hopper = new GraphHopper().init(cmdArgs).forMobile();
		hopper.setCHShortcuts("fastest");
		hopper.importOrLoad();
		System.out.println(args[1] + ": " + hopper.getGraph().getNodes() + " nodes, "
				+ hopper.getGraph().getAllEdges().getMaxId() + " edges, "
				+ hopper.getEncodingManager());
		hopper.close();
	}
}
