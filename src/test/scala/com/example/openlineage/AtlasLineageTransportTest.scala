/*
 * Tests the Atlas transport end to end through a real OpenLineage client built from a temporary
 * openlineage.yml of type atlas, then checks what AtlasStub recorded in its entities and lineage
 * maps. emitAgainst starts a second loopback server with canned answers to reach the failure paths
 * that AtlasStub never produces. JUnit creates a new test instance per test, and stopStub runs
 * after each one, so every test starts with an empty AtlasStub on a fresh port.
 */
package com.example.openlineage

import com.sun.net.httpserver.HttpServer
import io.openlineage.client.{Clients, OpenLineage, OpenLineageClient}
import java.net.{InetAddress, InetSocketAddress, URI}
import java.nio.file.Files
import java.util.UUID
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import scala.collection.JavaConverters._
import stubs.AtlasStub

class AtlasLineageTransportTest {
  /**
   * Port 0 lets the OS pick a free port, and stub.url reads the real port back.
   */
  private val stub = new AtlasStub(0, "admin", "CHANGE_ME")
  private val ol = new OpenLineage(URI.create("https://example.com/test"))

  @AfterEach def stopStub(): Unit = stub.stop()

  /** A client built as an integration builds it: from an openlineage.yml with type atlas. */
  private def client(url: String, password: String = "CHANGE_ME"): OpenLineageClient = {
    val yml = Files.createTempFile("openlineage", ".yml")
    yml.toFile.deleteOnExit()
    // The URL and password are single-quoted so that the YAML parser keeps the colons and slashes
    // of the URL as one string.
    Files.write(yml, s"transport: {type: atlas, url: '$url', username: admin, password: '$password'}".getBytes)
    // The path provider lists only this temporary file, so the client's configuration comes from
    // it.
    Clients.newClient(() => java.util.Collections.singletonList(yml))
  }

  private def runEvent(inputs: String*): OpenLineage.RunEvent = ol.newRunEventBuilder()
    .run(ol.newRunBuilder().runId(UUID.randomUUID()).build())
    .job(ol.newJobBuilder().namespace("test").name("etl").build())
    .inputs(inputs.map(ol.newInputDatasetBuilder().namespace("hdfs").name(_).build()).asJava)
    .outputs(java.util.List.of())
    .build()

  /** Emits through a client whose Atlas answers /entity with entityBody and /lineage with lineageStatus. */
  private def emitAgainst(entityBody: String, lineageStatus: Int): Throwable = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/", exchange => {
      // Any path other than /entity, such as /lineage/g1, gets lineageStatus with the body "down".
      // The client URL has no /api/atlas/v2 prefix here.
      val (status, body) = if (exchange.getRequestURI.getPath == "/entity") (200, entityBody) else (lineageStatus, "down")
      // The length in characters equals the length in bytes only because every canned body is
      // ASCII.
      exchange.sendResponseHeaders(status, body.length)
      exchange.getResponseBody.write(body.getBytes)
      exchange.close()
    })
    server.start()
    try assertThrows(classOf[RuntimeException], () => client(s"http://localhost:${server.getAddress.getPort}").emit(runEvent()))
    finally server.stop(0)
  }

  @Test def runEventReachesAtlasAsProcessAndLineage(): Unit = {
    val c = client(stub.url)
    c.emit(runEvent("/data/in1", "/data/in2"))
    c.close()
    // head is safe because exactly one process was emitted. Its qualifiedName is the job name plus
    // "@cluster", so etl becomes etl@cluster.
    val (guid, entity) = stub.entities.head
    assertEquals(List("etl", "etl@cluster", "Spark job for etl"),
      List("name", "qualifiedName", "description").map(entity.get(_).asText))
    val (inputs, outputs) = stub.lineage(guid)
    assertEquals(List("hdfs_path", "hdfs_path"), inputs.findValuesAsText("typeName").asScala)
    assertEquals(List("/data/in1", "/data/in2"), inputs.findValuesAsText("qualifiedName").asScala)
    // An event with no outputs still posts an outputs array, and that array is empty.
    assertEquals("[]", outputs.toString)
  }

  @Test def failedCallsThrowWithStatusAndBody(): Unit = {
    // The stub checks the Authorization header before anything else, so a wrong password gets a
    // 401 and no entity is created.
    val refused = assertThrows(classOf[RuntimeException], () => client(stub.url, "wrong").emit(runEvent()))
    assertEquals("Failed to create process entity: status=401, body=wrong credentials", refused.getMessage)
    assertEquals("Failed to send lineage to Atlas: status=500, body=down",
      emitAgainst("""{"guidAssignments": {"-1": "g1"}}""", 500).getMessage)
    assertEquals("Failed to parse GUID from response: guidAssignments not found in response",
      emitAgainst("{}", 200).getMessage)
    assertEquals("Failed to parse GUID from response: No GUID found in response",
      emitAgainst("""{"guidAssignments": {}}""", 200).getMessage)
    // The only emit that reached the stub was refused at authentication, so nothing was stored.
    assertTrue(stub.entities.isEmpty)
  }

  @Test def jobAndDatasetEventsAreDropped(): Unit = {
    val c = client(stub.url)
    c.emit(ol.newJobEventBuilder().job(ol.newJobBuilder().namespace("test").name("etl").build()).build())
    c.emit(ol.newDatasetEventBuilder().dataset(ol.newStaticDatasetBuilder().namespace("hdfs").name("/data").build()).build())
    c.close()
    assertTrue(stub.entities.isEmpty)
  }

  @Test def emitAfterCloseFails(): Unit = {
    val c = client(stub.url)
    c.close()
    assertThrows(classOf[IllegalStateException], () => c.emit(runEvent()))
    assertTrue(stub.entities.isEmpty)
  }

  @Test def factoryDefaultsMissingKeysAndRejectsNonStrings(): Unit = {
    // Only url is given: the default username and password are the ones the stand-in accepts.
    AtlasLineageTransport(java.util.Map.of[String, AnyRef]("url", stub.url)).emit(runEvent())
    assertEquals(1, stub.entities.size)
    // Reflection reads the private atlasBaseUrl field to check which base URL is used when the
    // settings have no url key.
    val url = classOf[AtlasLineageTransport].getDeclaredField("atlasBaseUrl")
    url.setAccessible(true)
    assertEquals("http://host.docker.internal:21000/api/atlas/v2", url.get(AtlasLineageTransport(new java.util.HashMap[String, AnyRef]())))
    assertThrows(classOf[ClassCastException], () => AtlasLineageTransport(java.util.Map.of[String, AnyRef]("password", Integer.valueOf(1))))
  }
}
