package searchnode;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.opensearch.common.settings.Settings;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

/**
 * One OpenSearch node for the tests, on 127.0.0.1: {@code SearchNode <home folder> <http port>}
 * starts it (single node, data under the home folder, HTTP and transport over Netty, and the
 * reindex module for {@code _delete_by_query}), prints "started" and runs until its standard input
 * closes.
 */
public class SearchNode extends Node {

	SearchNode(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "dee-test"),
				List.of(Netty4Plugin.class, ReindexPlugin.class), true);
	}

	public static void main(String[] args) throws Exception {
		int transport;
		try (ServerSocket s = new ServerSocket(0)) {
			transport = s.getLocalPort();
		}
		Path home = Path.of(args[0]);
		Settings settings = Settings.builder().put("path.home", home.toString())
				.put("path.data", home.resolve("data").toString()).put("path.logs", home.resolve("logs").toString())
				.put("cluster.name", "dee-test").put("node.name", "dee-test").put("discovery.type", "single-node")
				.put("network.host", "127.0.0.1").put("http.port", args[1]).put("transport.port", transport)
				.put("http.type", "netty4").put("transport.type", "netty4")
				.put("cluster.routing.allocation.disk.threshold_enabled", false).build();
		try (Node node = new SearchNode(settings)) {
			node.start();
			System.out.println("started");
			System.out.flush();
			while (System.in.read() != -1) {
				// runs until the test closes its end
			}
		}
	}
}
