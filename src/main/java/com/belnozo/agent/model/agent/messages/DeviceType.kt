/*
 * Lists the two device kinds an edge message can describe: HOST or DL.
 */
package com.belnozo.agent.model.agent.messages

enum class DeviceType {
  HOST,
  DL
}
