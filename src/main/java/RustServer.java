/*
 * A game server as RustQuery.read asks it: the host to query and its Steam query port, 0 when it
 * has none.
 */
record RustServer(String host, int queryPort) {}
