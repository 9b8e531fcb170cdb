package unsw.cse.mica.agent;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.transport.secure.SecureXMLOverSSLAgentTransport;
import unsw.cse.mica.agent.transport.secure.SecureXMLOverTCPAgentTransport;
import unsw.cse.mica.agent.transport.secure.XMLOverSSLAgentTransport;
import unsw.cse.mica.runner.RunnerAgentTransportWrapper;
import unsw.cse.mica.sync.SynchronizedTransport;

/** This utility class provides some methods for taking an AgentTransport of a particular runtime type (including wrappers like the SynchronizedTransport) and doing useful things with it. */
public class AgentTransportUtils
{
	/** Returns a new AgentTransport with the same runtime type as the supplied one, attached to the specified agent. */
	public static AgentTransport createParallelConnection(AgentTransport at, Agent a) throws TransportException
	{
		// Unwrap first so the copy gets the concrete transport type, not the wrapper; nested
		// wrappers are unwrapped by the recursion.
		if(at instanceof SynchronizedTransport) return createParallelConnection(((SynchronizedTransport)at).getUnderlyingTransport(),a);
		if(at instanceof RunnerAgentTransportWrapper) return createParallelConnection(((RunnerAgentTransportWrapper)at).getUnderlyingTransport(),a);

		// The first matching instanceof wins, so if one of these classes extends another, the
		// order of the tests decides which type is built.
		if(at instanceof XMLOverTCPAgentTransport)
			return new XMLOverTCPAgentTransport(a,((XMLOverTCPAgentTransport)at).getHost(),((XMLOverTCPAgentTransport)at).getPort());
		if(at instanceof SecureXMLOverTCPAgentTransport)
			return new SecureXMLOverTCPAgentTransport(a,((SecureXMLOverTCPAgentTransport)at).getHost(),((SecureXMLOverTCPAgentTransport)at).getPort());
		if(at instanceof XMLOverSSLAgentTransport)
			return new XMLOverSSLAgentTransport(a,((XMLOverSSLAgentTransport)at).getHost(),((XMLOverSSLAgentTransport)at).getPort());
		if(at instanceof SecureXMLOverSSLAgentTransport)
			return new SecureXMLOverSSLAgentTransport(a,((SecureXMLOverSSLAgentTransport)at).getHost(),((SecureXMLOverSSLAgentTransport)at).getPort());
		// Any other type, including LocalAgentTransport and NullAgentTransport, ends in a
		// TransportException.
		throw UnrecognizedTransportException(at);
	}

	/** Returns a new AgentTransport with the same runtime type as the supplied one, attached to the specified agent with the specified host and port. */
	public static AgentTransport createParallelConnection(AgentTransport at, Agent agent, String host, int port) throws TransportException
	{
		// Same dispatch as above, but host and port come from the caller, so the copy can point at
		// a different blackboard.
		if(at instanceof SynchronizedTransport) return createParallelConnection(((SynchronizedTransport)at).getUnderlyingTransport(),agent,host,port);
		if(at instanceof RunnerAgentTransportWrapper) return createParallelConnection(((RunnerAgentTransportWrapper)at).getUnderlyingTransport(),agent,host,port);

		if(at instanceof XMLOverTCPAgentTransport)
			return new XMLOverTCPAgentTransport(agent,host,port);
		if(at instanceof SecureXMLOverTCPAgentTransport)
			return new SecureXMLOverTCPAgentTransport(agent,host,port);
		if(at instanceof XMLOverSSLAgentTransport)
			return new XMLOverSSLAgentTransport(agent,host,port);
		if(at instanceof SecureXMLOverSSLAgentTransport)
			return new SecureXMLOverSSLAgentTransport(agent,host,port);
		throw UnrecognizedTransportException(at);
	}
	
	/** Returns the port that an AgentTransport is (or is going to be) connected to. */
	public static int getPort(AgentTransport at) throws TransportException
	{
		// Unwrap synchronized and runner wrappers before reading the port.
		if(at instanceof SynchronizedTransport) return getPort(((SynchronizedTransport)at).getUnderlyingTransport());
		if(at instanceof RunnerAgentTransportWrapper) return getPort(((RunnerAgentTransportWrapper)at).getUnderlyingTransport());
		
		if(at instanceof XMLOverTCPAgentTransport)
			return((XMLOverTCPAgentTransport)at).getPort();
		if(at instanceof SecureXMLOverTCPAgentTransport)
			return((SecureXMLOverTCPAgentTransport)at).getPort();
		if(at instanceof XMLOverSSLAgentTransport)
			return((XMLOverSSLAgentTransport)at).getPort();
		if(at instanceof SecureXMLOverSSLAgentTransport)
			return((SecureXMLOverSSLAgentTransport)at).getPort();
		throw UnrecognizedTransportException(at);
	}

	/** Returns the host that an AgentTransport is (or is going to be) connected to. */
	public static String getHost(AgentTransport at) throws TransportException
	{
		// Unwrap synchronized and runner wrappers before reading the host.
		if(at instanceof SynchronizedTransport) return getHost(((SynchronizedTransport)at).getUnderlyingTransport());
		if(at instanceof RunnerAgentTransportWrapper) return getHost(((RunnerAgentTransportWrapper)at).getUnderlyingTransport());
		
		if(at instanceof XMLOverTCPAgentTransport)
			return((XMLOverTCPAgentTransport)at).getHost();
		if(at instanceof SecureXMLOverTCPAgentTransport)
			return((SecureXMLOverTCPAgentTransport)at).getHost();
		if(at instanceof XMLOverSSLAgentTransport)
			return((XMLOverSSLAgentTransport)at).getHost();
		if(at instanceof SecureXMLOverSSLAgentTransport)
			return((SecureXMLOverSSLAgentTransport)at).getHost();
		throw UnrecognizedTransportException(at);
	}
	
	/**
	 * Returns rather than throws, so callers write "throw UnrecognizedTransportException(at)" and
	 * the compiler sees the method end. A null transport fails every instanceof test above and
	 * fails here with a NullPointerException.
	 */
	static TransportException UnrecognizedTransportException(AgentTransport at)
	{
		String m = new StringBuffer("The agnet transport type ").append(at.getClass().getName())
			.append(" is not recognised by AgentTransportUtils.").toString();
		return new TransportException(m);
	}
}
