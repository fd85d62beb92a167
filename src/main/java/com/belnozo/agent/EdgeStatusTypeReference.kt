/*
 * Subclassing TypeReference keeps the EdgeStatus type visible at runtime for Jackson
 * deserialization.
 */
package com.belnozo.agent

import com.belnozo.agent.model.edge.messages.EdgeStatus
import com.fasterxml.jackson.core.type.TypeReference

private class EdgeStatusTypeReference: TypeReference<EdgeStatus>()
