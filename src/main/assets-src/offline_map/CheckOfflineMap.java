import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import java.io.File;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.MapReadResult;
import org.mapsforge.map.reader.header.FileOpenResult;

/**
 * Checks an unzipped offlineMap1443-v2.zip the way the app reads it. The argument stands for the
 * external storage directory, holding mobotex/ (its path must contain no '.', as on a device).
 * Usage: CheckOfflineMap externalStorageDir
 */
public class CheckOfflineMap {
	static final String MAP_NAME = "offlineMap1443";

	public static void main(String[] args) {
		File ext = new File(args[0]);
		boolean ok = true;

		// VectorMapFragment: <ext>/mobotex/<name>-gh/<name>.map opened by MapDatabase.openFile.
		MapDatabase db = new MapDatabase();
		FileOpenResult result = db.openFile(new File(ext + "/mobotex/" + MAP_NAME + "-gh/", MAP_NAME + ".map"));
		System.out.println("map open: " + result.isSuccess() + " " + result.getErrorMessage()
				+ (result.isSuccess() ? ", box " + db.getMapFileInfo().boundingBox : ""));
		ok &= result.isSuccess();
		if (result.isSuccess()) {
			double[][] points = { { 55.750, 37.615 }, { 55.710, 37.560 } }; // street grid, empty corner
			for (double[] p : points) {
				for (byte zoom : new byte[] { 8, 12, 14, 16 }) {
					Tile tile = new Tile(MercatorProjection.longitudeToTileX(p[1], zoom),
							MercatorProjection.latitudeToTileY(p[0], zoom), zoom, 256);
					MapReadResult read = db.readMapData(tile);
					System.out.println("  readMapData " + p[0] + "," + p[1] + " z" + zoom + ": "
							+ (read == null ? "null" : read.ways.size() + " ways"
							+ (read.ways.isEmpty() ? "" : ", first " + read.ways.get(0).tags)));
					ok &= read != null;
				}
			}
			db.closeFile();
		}

		// GraphLoadTask / CalcRouteService: foot from <ext>/mobotex/<name>-gh/<name>, car from
		// <ext>/mobotex/<name> (which GraphHopper 0.3 turns into <name>-gh, as that folder exists).
		String[][] modes = { { "foot", "/mobotex/" + MAP_NAME + "-gh/" }, { "car", "/mobotex/" } };
		for (String[] mode : modes) {
			GraphHopper hopper = new GraphHopper().forMobile();
			hopper.setCHShortcuts("fastest");
			boolean loaded = hopper.load(new File(new File(ext, mode[1]), MAP_NAME).getAbsolutePath());
			System.out.println(mode[0] + " graph loaded: " + loaded + " from " + hopper.getGraphHopperLocation()
					+ ", nodes: " + hopper.getGraph().getNodes() + ", vehicle: " + hopper.getEncodingManager());
			GHRequest req = new GHRequest(55.745, 37.610, 55.755, 37.625);
			req.setAlgorithm("dijkstrabi");
			req.putHint("instructions", false);
			req.putHint("douglas.minprecision", 1);
			GHResponse resp = hopper.route(req);
			System.out.println("  route: found " + resp.isFound() + ", distance " + resp.getDistance()
					+ " m, errors " + resp.getErrors());
			ok &= loaded && resp.isFound() && resp.getDistance() > 0;
			hopper.close();
		}
		System.out.println(ok ? "CHECK OK" : "CHECK FAILED");
		System.exit(ok ? 0 : 1);
	}
}
