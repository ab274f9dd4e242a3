package com.syrorio.rt.util;

import java.io.IOException;

/**
 * Chooses what MetaDataStreamer writes and what AgMetaData.clone(filter) copies.
 * <p>
 * The streamer reads getHints(): with bit 1 it asks okToEmitNode for each node (a refused node is
 * left out with its children); with bit 2 the filter writes a node's values itself in
 * emitProperties, through the streamer's putProperty, else the streamer writes each value that
 * okToEmitProperty allows. clone(filter) always asks okToEmitNode for each child and
 * okToEmitProperty for each value.
 */
public interface AgiMetaStreamFilter
{
    /** Hint bit: ask okToEmitNode for each node. */
    int HINT_NODES = 1;
    /** Hint bit: let emitProperties write the values. */
    int HINT_EMIT_PROPERTIES = 2;

    int getHints();

    boolean okToEmitNode(AgMetaData meta);

    void emitProperties(MetaDataStreamer mds, AgMetaData meta) throws IOException;

    boolean okToEmitProperty(AgMetaData meta, String propname);
}
