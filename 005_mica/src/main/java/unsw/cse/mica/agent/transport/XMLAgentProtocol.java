package unsw.cse.mica.agent.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.MessageHandler;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaConstants;
import unsw.cse.mica.util.XMLProtocolConstants;
import unsw.cse.mica.util.XMLProtocolUtils;

/**
 * The agent side of the XML protocol. Requests are written on the caller's thread, which then
 * waits for the reply. The blackboard answers one request at a time in arrival order, so replies
 * are matched to the waiting requests first in, first out. Notifications are passed to the message
 * handler on the parser thread, so that handler must not block (CompoundAgentTransport gives it a
 * queue).
 */
public class XMLAgentProtocol implements XMLProtocolConstants, MicaConstants {

  /** The blackboard's output, read by the XMLParserThread. */
  Reader bbInput;

  /**
   * Written only through sendMessage, which holds the lock on this, so two messages never
   * interleave.
   */
  private Writer writer;

  private XMLParserThread parser;

  private MessageHandler messageHandler;

  /** Requests waiting for their replies, oldest first. Also the lock for the open flag. */
  private LinkedList pending = new LinkedList();

  /**
   * True from open() until close() or a failed write; while false, enqueue refuses every request.
   */
  private boolean open = false;


  public XMLAgentProtocol() {
  }

  public void setMessageHandler(MessageHandler messageHandler) {
    this.messageHandler = messageHandler;
  }

  /**
   * Starts reading the blackboard's messages and opens the agent's document.
   */
  public void open(InputStream in, OutputStream out) {
    // The blackboard writes with the platform's default encoding and reads with the parser's
    // default, UTF-8.
    bbInput = new InputStreamReader(in);
    writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    // Set before the parser starts and before the first write, so a failure in either can mark the
    // protocol closed again without being overwritten.
    synchronized (pending) {
      open = true;
    }
    parser = new XMLParserThread(this);
    parser.start();
    // The opening element is written before any request, since every request is sent inside the
    // agent's document.
    sendMessage(XMLProtocolUtils.openAgentXML());
  }

  public boolean isOpen() {
    synchronized (pending) {
      return open;
    }
  }

  /**
   * Stops the parser; call before closing the connection, so that the resulting exception is not
   * taken for a broken connection.
   */
  public void close() {
    synchronized (pending) {
      open = false;
    }
    // parser is null before open() and after a first close(), so close() may be called more than
    // once.
    if (parser != null) {
      parser.terminate();
      parser = null;
    }
  }

  /*-----------------------------------------------------------*/
  // Requests.

  /**
   * Returns the name the blackboard assigned.
   */
  public String connect(String agentName) throws TransportException {
    Request request = new Request();
    // Enqueue and send happen under one lock, as in request(), while sendConnect stays
    // overridable.
    synchronized (this) {
      enqueue(request);
      sendConnect(agentName);
    }
    Reply reply = request.await();
    // Any other reply element, or a connect reply without an agent name, counts as a refusal; the
    // result may be null.
    if (!ELEMENT_CONNECTREPLY.equals(reply.element) || reply.agentName == null) {
      throw new TransportException("connect refused: " + reply.result);
    }
    // parser may already be null if close() ran while this request was waiting.
    if (parser != null) {
      parser.setAgentName(reply.agentName);
    }
    return reply.agentName;
  }

  /**
   * Sends disconnect, waits for its reply and closes the agent's document.
   */
  public void disconnect() throws TransportException {
    request(XMLProtocolUtils.disconnectMsg());
    // Sent only after the disconnect reply; if the connection broke, request() throws and the
    // closing element is never written.
    sendMessage(XMLProtocolUtils.closeAgentXML());
  }

  public TypeManager getTypeManager() throws TransportException {
    return request(XMLProtocolUtils.typeManagerMsg()).types;
  }

  /** Returns the result: success or an error text. */
  public String register(String mobType) throws TransportException {
    return request(XMLProtocolUtils.registerMsg(mobType)).result;
  }

  public String unregister(String mobType) throws TransportException {
    return request(XMLProtocolUtils.unregisterMsg(mobType)).result;
  }

  /** Returns null when there is no such mob. */
  public Mob readMob(String mobName) throws TransportException {
    Reply reply = request(XMLProtocolUtils.readMobMsg(mobName));
    // Only the first mob of the reply is returned.
    return reply.mobs.size() > 0 ? (Mob) reply.mobs.get(0) : null;
  }

  /** Returns the assigned name, or null if the blackboard reported an error. */
  public String writeMob(Mob mob) throws TransportException {
    Reply reply = request(XMLProtocolUtils.writeMobMsg(mob));
    return RESULT_SUCCESS.equals(reply.result) ? reply.mobName : null;
  }

  public String replaceMob(Mob mob) throws TransportException {
    return request(XMLProtocolUtils.replaceMobMsg(mob)).result;
  }

  public String deleteMob(String mobName) throws TransportException {
    return request(XMLProtocolUtils.deleteMobMsg(mobName)).result;
  }

  /** Returns the found mobs, never null. */
  public List mobSearch(String query) throws TransportException {
    // The reply's own list, empty when the reply held no mob elements.
    return request(XMLProtocolUtils.mobSearchMsg(query)).mobs;
  }

  // override this to send the password as well.
  protected void sendConnect(String agentName) {
    sendMessage(XMLProtocolUtils.connectMsg(agentName));
  }

  /**
   * Writes and flushes one whole message. A write failure counts as a broken connection.
   */
  protected synchronized void sendMessage(String message) {
    Debug.dp(Debug.TRACE, "XMLAgentProtocol: sending message:\n" + message);
    try {
      writer.write(message);
      writer.flush();
    } catch (IOException e) {
      Debug.dp(Debug.IMPORTANT, "XMLAgentProtocol: error sending message: " + e);
      // Fails every waiting request, including the one whose message just failed to send.
      connectionBroken();
    }
  }

  /**
   * Sends a request and waits for its reply. The lock on this object keeps the order of the
   * pending list the order of the messages sent.
   */
  private Reply request(String message) throws TransportException {
    Request request = new Request();
    synchronized (this) {
      // Enqueued before sending, so a reply arriving at once always finds its request; if closed,
      // enqueue throws and nothing is sent.
      enqueue(request);
      sendMessage(message);
    }
    // Waiting happens outside the lock on this, so other threads can send while this one waits.
    return request.await();
  }

  private void enqueue(Request request) throws TransportException {
    synchronized (pending) {
      if (!open) {
        throw new TransportException(TransportException.NOTCONNECTED);
      }
      pending.add(request);
    }
  }

  /*-----------------------------------------------------------*/
  // Called on the parser thread.

  void handleReply(Reply reply) {
    Request request;
    synchronized (pending) {
      // A reply with no waiting request is logged and dropped.
      request = (Request) (pending.isEmpty() ? null : pending.removeFirst());
    }
    if (request == null) {
      Debug.dp(Debug.IMPORTANT, "XMLAgentProtocol: unexpected " + reply.element + " with no request waiting");
      return;
    }
    // Completed outside the pending lock, so the parser never holds two locks.
    request.complete(reply);
  }

  void handleNewMob(Mob mob) {
    // Notifications are dropped while no handler is set.
    if (messageHandler != null) {
      messageHandler.handleNewMob(mob);
    }
  }

  void handleDeletedMob(Mob mob) {
    if (messageHandler != null) {
      messageHandler.handleDeletedMob(mob);
    }
  }

  void handleReplacedMob(Mob oldMob, Mob newMob) {
    if (messageHandler != null) {
      messageHandler.handleReplacedMob(oldMob, newMob);
    }
  }

  void handleTypeManagerChanged() {
    if (messageHandler != null) {
      messageHandler.handleTypeManagerChanged();
    }
  }

  /**
   * Marks the protocol closed and fails every waiting request.
   */
  void connectionBroken() {
    ArrayList waiting;
    synchronized (pending) {
      // After this, enqueue refuses new requests; those already waiting are failed outside the
      // lock.
      open = false;
      waiting = new ArrayList(pending);
      pending.clear();
    }
    for (int i = 0; i < waiting.size(); i++) {
      ((Request) waiting.get(i)).complete(null);
    }
  }

  /*-----------------------------------------------------------*/
  /**
   * One reply or notification as parsed by AgentXMLHandler.
   */
  static class Reply {
    String element;
    String result;
    String mobName;
    String agentName;
    /**
     * Never null; it stays empty for replies without mob elements.
     */
    List mobs = new ArrayList();
    TypeManager types;

    Reply(String element) {
      this.element = element;
    }
  }

  /**
   * A request waiting for its reply; a null reply means the connection broke.
   */
  private static class Request {
    private Reply reply;
    private boolean done = false;

    synchronized void complete(Reply reply) {
      this.reply = reply;
      done = true;
      notifyAll();
    }

    synchronized Reply await() throws TransportException {
      boolean interrupted = false;
      // The loop covers spurious wakeups and a complete() that runs before await() starts waiting.
      while (!done) {
        try {
          wait();
        } catch (InterruptedException e) {
          // An interrupt does not abort the wait; the flag is restored once the reply or a break
          // arrives.
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      if (reply == null) {
        throw new TransportException(TransportException.CONNECTIONBROKEN);
      }
      return reply;
    }
  }
}
