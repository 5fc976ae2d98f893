/*
 * Top-level shared logger named "follow_discovery_topic".
 */
package flipboard.gui.community

import flipboard.util.FlipLog

val followDiscoveryTopic = FlipLog.getLogger("follow_discovery_topic")
