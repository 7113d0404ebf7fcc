package com.example.openlineage

import com.fasterxml.jackson.annotation.JsonAnySetter
import io.openlineage.client.transports.{Transport, TransportBuilder, TransportConfig}

/**
 * Transport config for type "atlas". The client's Jackson puts every key of the transport section
 * into settings, so AtlasLineageTransport.apply keeps its defaults and its type rule.
 */
class AtlasConfig extends TransportConfig {
  val settings = new java.util.HashMap[String, AnyRef]()

  @JsonAnySetter
  def set(key: String, value: AnyRef): Unit = settings.put(key, value)
}

/**
 * Found by the OpenLineage client through META-INF/services, for transports of type "atlas".
 */
class AtlasTransportBuilder extends TransportBuilder {
  override def getType: String = "atlas"

  override def getConfig: TransportConfig = new AtlasConfig

  override def build(config: TransportConfig): Transport =
    AtlasLineageTransport(config.asInstanceOf[AtlasConfig].settings)
}
