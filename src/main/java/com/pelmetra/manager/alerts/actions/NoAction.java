package com.pelmetra.manager.alerts.actions;

import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.web.User;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * Placeholder action that does nothing when executed and is open to every user.
 */
public class NoAction extends Action implements Serializable{

	public NoAction() {
		// id -1, no retries, and enabled.
		super(-1, "No Action", "No Action", 0, true);
		this.type = Action.NO_ACTION;
	}

	public NoAction(int id, String name, String description, int retry_count,
			boolean enabled) {
		// The given name is prefixed, so "Pump" becomes "No Action: Pump".
		super(id, "No Action: " + name, description, retry_count, enabled);
		this.type = Action.NO_ACTION;
	}

	/**
	 * method inherited from Action, called to execute this task
	 * @return String containing status message of action execution
	 */
	public String execute() {
		Tracer.traceLog("NoAction", "Empty action executing");
		// the _no_ action action is to do nothing ever
		return "";
	}

	public String toString() {
		return "NoAction";
	}

	/**
	 * method inherited from Action, checks to see if specified user has access to this action
	 * @param user the user to check the privileges for
	 * @return true if specified user can access this action, otherwise false
	 */
	public boolean isWhiteListed(User user) {
		return true; // no action is available to all users
	}

	/**
	 * method inherited from Action, loads information about this action from xml file specified
	 * @param node xml node containing information about this action
	 * @param isFactoryFile true if xml file is a factory default xml file, otherwise false
	 */
	public void loadXML(Element node, boolean isFactoryFile) {
		Tracer.traceLog("loadXML", "Loading xml for NoAction");
	}

	/**
	 * method inherited from Action, saves information about this action to weblet
	 * @param request a HttpServletRequest reference
	 */
	public void save(HttpServletRequest request) {}

	/**
	 * method inherited from Action, saves information about this action to an XML format
	 * @param doc org.w3c.dom.Document reference, root document XML information is stored in
	 * @param parent org.w3c.dom.Element reference (usually the root node)
	 * @return the specified org.w3c.dom.Element parent containing information about this action
	 *          saved into it
	 */
	public org.w3c.dom.Element saveXML(Document doc,
			org.w3c.dom.Element parent) {
		// Nothing is written, and the parent is returned unchanged.
		return parent;
	}

	/**
	 * Plugin lifecycle hooks; this action holds nothing to start or stop.
	 */
	protected void doStart() throws Exception {}

	protected void doStop() throws Exception {}

	/**
	 * This two-argument overload does not implement the abstract method; the three-argument
	 * override below does.
	 */
	public void updateDetails(EmailMessage em, int logAlertId) {}

	@Override
	public void updateLogId(int id) {}

	@Override
	public String parseDetails(String emailBody) {
		return "";
	}

	@Override
	public void updateDetails(EmailMessage em,
			int logAlertId, boolean hasRem) {
	}

	@Override
	public String getData() {
		return "";
	}

	@Override
	public String getTypeString() {
		// This differs from the type constant "NoAction". ActionQueueHolder.add uses this string
		// as its fallback queue key.
		return "No Action";
	}
}
