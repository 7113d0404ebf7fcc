/*
 * Stand-in for Apache Atlas, which can't be had here: a small working replacement for the two REST
 * calls AtlasLineageTransport makes (POST /entity and POST /lineage/{guid} under /api/atlas/v2), on
 * the JDK's own HTTP server, listening on localhost only.
 */
package stubs

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, UUID}
import scala.collection.concurrent.TrieMap
import scala.util.Try

class AtlasStub(port: Int, username: String, password: String) {
  private val mapper = new ObjectMapper()
  private val expectedAuth = "Basic " + Base64.getEncoder.encodeToString(s"$username:$password".getBytes(UTF_8))
  private val guids = TrieMap.empty[String, String]
  /** Attributes of each Process entity by GUID, as last posted to /entity. */
  val entities = TrieMap.empty[String, JsonNode]
  /** Inputs and outputs of each process by GUID, as last posted to /lineage/{guid}. */
  val lineage = TrieMap.empty[String, (JsonNode, JsonNode)]
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
  server.createContext("/api/atlas/v2/", exchange => handle(exchange))
  server.start()

  def url: String = s"http://localhost:${server.getAddress.getPort}/api/atlas/v2"

  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit = {
    val path = exchange.getRequestURI.getPath.stripPrefix("/api/atlas/v2")
    val body = Try(mapper.readTree(exchange.getRequestBody)).getOrElse(mapper.missingNode())
    val attributes = body.path("entity").path("attributes")
    val (status, answer) =
      if (exchange.getRequestHeaders.getFirst("Authorization") != expectedAuth) (401, "wrong credentials")
      else if (path == "/entity") createEntity(attributes)
      else if (path.startsWith("/lineage/")) addLineage(path.stripPrefix("/lineage/"), attributes)
      else (404, s"no such endpoint: $path")
    println(s"${exchange.getRequestMethod} ${exchange.getRequestURI} -> $status $answer")
    val bytes = answer.getBytes(UTF_8)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def createEntity(attributes: JsonNode): (Int, String) = {
    val qualifiedName = attributes.path("qualifiedName")
    if (!qualifiedName.isTextual) return (400, "entity.attributes.qualifiedName is required")
    val guid = guids.getOrElseUpdate(qualifiedName.asText, UUID.randomUUID.toString)
    entities(guid) = attributes
    println(s"Process entity ${qualifiedName.asText} has GUID $guid: $attributes")
    (200, s"""{"guidAssignments": {"-1": "$guid"}}""")
  }

  private def addLineage(guid: String, attributes: JsonNode): (Int, String) = {
    if (!entities.contains(guid)) return (404, s"no entity with GUID $guid")
    val (inputs, outputs) = (attributes.path("inputs"), attributes.path("outputs"))
    lineage(guid) = (inputs, outputs)
    println(s"Lineage of $guid: inputs $inputs, outputs $outputs")
    (200, "{}")
  }
}

object AtlasStub {
  /** Arguments: port, username, password. */
  def main(args: Array[String]): Unit = {
    val Array(port, username, password) = args
    println(s"Atlas stand-in listening at ${new AtlasStub(port.toInt, username, password).url}")
  }
}
