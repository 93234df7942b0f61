/*
 * Downloads the user's projects as XML and merges them into the shared DataModel. Projects whose
 * id is not found are created with their client, description, tags, themes and respondents. Found
 * ones may get a new client and description, and their tags, themes and respondents are rebuilt.
 * begin() checks the API key and starts the request, and ResponseSuccess passes the body to
 * parseResponse. parseResponse checks the stat element, runs createUpdateProjects over the project
 * elements and reports "Projects updated", adding NEW_PROJECTS_ADDED when a project was created.
 * The model-wide info-requested flag is set from the info_req values along the way.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.velveto.edl.data.ClientDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.Tag;

public class GetAllProjects extends MessageSenderBase implements HttpRequestResponse
{
	/** Ends the success message of a fetch that added at least one project. */
	public static final String NEW_PROJECTS_ADDED = "New project(s) added.";

	public GetAllProjects()
	{
		super();
	}

	public GetAllProjects( HttpResponse context )
	{
		this.setContext( context );
	}

	public void begin()
	{
		String apiKey = DataModel.retrieveData().getApiKey();

		// An empty API key skips the request and reports "Not logged-in" through ResponseFailure.
		if ( apiKey.length()>0 )
		{
			HttpRequest req	= new HttpRequest(
					SiteDetails.SITE_NAME + "/api/projects", 
					"", 
					this, 
					false );

			req.AddHttpHeader( "apiKey", DataModel.retrieveData().getApiKey() );

			req.begin();
		}
		else
		{
			ResponseFailure( "Not logged-in" );
		}
	}

	/**
	 * Same lookup as in the invitations parser: the value of the first matching node, or "" when
	 * it is absent, has no child, or an exception is caught.
	 */
	private String getNodeValue( NodeList nodes, String key )
	{
		Node n;
		String retValue = "";

		try
		{
			for ( int i = 0; i < nodes.getLength(); i++)
			{
				n = nodes.item( i );
				if ( n.getNodeName().equals( key ) )
				{
					if ( n.getNodeType() != Node.TEXT_NODE )
					{
						n = n.getChildNodes().item( 0 );
					}

					if (n != null )
					{
						retValue = n.getNodeValue();
					}

					return retValue;
				}
			}
		}
		catch (Exception e)
		{
			Log.v( "EthOS", "Exception getting key = " + key );
			e.printStackTrace();
		}
		return retValue;
	}

	/**
	 * Returns the children of the first node whose name matches key ignoring case, so "Tags" also
	 * finds <tags>. It returns null when nothing matches, when the match is a text node, or on a
	 * DOMException.
	 */
	private NodeList getChildNodes( NodeList nodes, String key )
	{
		Node n;
		NodeList retList = null;

		try
		{
			for ( int i = 0; i < nodes.getLength(); i++)
			{
				n = nodes.item( i );
				if ( n.getNodeName().compareToIgnoreCase( key )==0 )
				{
					if ( n.getNodeType()!=Node.TEXT_NODE )
					{
						retList = n.getChildNodes();
					}
					return retList;
				}
			}
		}
		catch ( DOMException e )
		{
			Log.v( "EthOS", "Exception getting NodeList = " + key );
		}
		return retList;
	}

	/**
	 * Set to true when a project is created during a parse, and read afterwards to extend the
	 * success message.
	 */
	private boolean newProjects = false;
	private void parseResponse( String response )
	{
		Document document;
		Log.v( "EthOS", "GetAllProjects response is - \n" + response );

		try
		{
			// Parse the XML response with DOM
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch ( ParserConfigurationException e )
			{
				// Feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream inputStream = new ByteArrayInputStream( response.getBytes() );

			document = builder.parse( inputStream );

			Element rootElement = document.getDocumentElement();
			rootElement.normalize();

			// Only the first stat element counts. If there is none, the access below throws, and
			// the catch turns that into a failure report.
			Node statKeys = document.getElementsByTagName( "stat" ).item( 0 );

			NamedNodeMap map = statKeys.getAttributes();
			Log.v( "EthOS", "Node Map is " + map );

			Node statKey;

			if ( statKeys.getNodeType() != Node.TEXT_NODE )
			{
				statKey = statKeys.getChildNodes().item( 0 );
			}
			else
			{
				statKey = statKeys;
			}

			Log.v( "EthOS", "StatKey = " + statKey );

			if ( statKey.getNodeValue().toLowerCase().compareTo( "ok" )==0 )
			{
				// getElementsByTagName searches the whole document, so project elements at any
				// depth are processed.
				NodeList projectNodes = document.getElementsByTagName( "project" );
				Log.v( "EthOS", "projectNodeList is " + projectNodes.toString() );

				createUpdateProjects( projectNodes );
				String extra = "";

				if ( newProjects )
				{
					// For example, with one new project the message becomes "Projects updated. New
					// project(s) added.".
					extra = ". " + NEW_PROJECTS_ADDED;
				}

				sendSuccessResult( "Projects updated" + extra, null );
			}
			else
			{
				sendFailureResult( "Failed to update project" );
			}
		}
		catch (Exception e)
		{
			Log.v( "EthOS", e.toString() );
			sendFailureResult( "Failed to update project" );
		}
	}

	private void createUpdateProjects( NodeList projectNodes )
	{
		DataModel	dm			= DataModel.retrieveData();
		Node		projectNode;
		NodeList	nodes;

		try
		{
			int numProjects = projectNodes.getLength();
			Log.v( "EthOS", "Processing " + numProjects + " projects" );

			for ( int i=0; i<numProjects; i++ )
			{
				projectNode = projectNodes.item( i );
				Log.v( "EthOS", "project node is " + projectNode.toString() );

				nodes = projectNode.getChildNodes();
				Log.v( "EthOS", "child node are " + projectNode.getChildNodes() );

				String id = getNodeValue( nodes, "id" );
				String name = getNodeValue( nodes, "name" );
				String description = getNodeValue( nodes, "description" );
				String client = getNodeValue( nodes, "client" );
				String info_req = getNodeValue( nodes, "info_req" );
				// An info_req of exactly 1 sets the flag. The flag is model-wide, so the first project
				// clears it and any project of the response that asks sets it.
				if ( info_req.equals( "1" ) )
				{
					DataModel.retrieveData().setInfo_requested( true );
				}
				else if ( i==0 )
				{
					DataModel.retrieveData().setInfo_requested( false );
				}

				// Each lookup gives null when the project has no such element, and the loops below
				// then skip that category.
				NodeList tagNodes = getChildNodes( nodes, "Tags" );
				NodeList themeNodes = getChildNodes( nodes, "Themes" );
				NodeList respondentNodes = getChildNodes( nodes, "Respondents" );

				Project p = dm.getProjectWithID( id );
				ClientDetails	d = new ClientDetails( "" );

				if ( p==null )
				{
					p = new Project( name, false );

					newProjects = true;
					Log.v( "EthOS", "project not found creating new one" );

					d.setClientName( client );
					p.setClient( d, false );
					p.setDescription( description, false );
					p.setProjectpApiID( id );

					try
					{
						if ( tagNodes!=null )
						{
							// Whitespace text nodes between the elements are skipped. Each
							// element's name and id children give one Tag.
							for ( int tagNum = 0; tagNum < tagNodes.getLength(); tagNum++ )
							{
								if ( tagNodes.item( tagNum ).getNodeType()!= Node.TEXT_NODE )
								{
									NodeList tagList = tagNodes.item( tagNum ).getChildNodes();
									String tagName = getNodeValue( tagList, "name" );
									String tagId = getNodeValue( tagList, "id" );

									if ( tagName != null )
									{
										Log.v("EthOS","Adding tag " + tagName );
										p.addTag( new Tag(tagName, tagId), false );
									}
								}
							}
						}

						if ( themeNodes!=null )
						{
							for ( int tagNum = 0; tagNum < themeNodes.getLength(); tagNum++ )
							{
								if ( themeNodes.item( tagNum ).getNodeType()!= Node.TEXT_NODE )
								{
									NodeList tagList = themeNodes.item( tagNum ).getChildNodes();
									String themeName = getNodeValue( tagList, "name" );
									String themeId = getNodeValue( tagList, "id" );

									if ( themeName != null )
									{
										Log.v("EthOS","Adding theme " + themeName );
										p.addTheme( new Tag(themeName, themeId), false );
									}
								}
							}
						}

						if ( respondentNodes!=null )
						{
							for ( int tagNum = 0; tagNum < respondentNodes.getLength(); tagNum++ )
							{
								if ( respondentNodes.item( tagNum ).getNodeType()!= Node.TEXT_NODE )
								{
									NodeList tagList = respondentNodes.item( tagNum ).getChildNodes();
									String respName = getNodeValue( tagList, "name" );
									String respondentId = getNodeValue( tagList, "id" );

									if ( respName != null )
									{
										Log.v("EthOS","Adding Respondent " + respName );
										p.addRespondent( new Tag(respName, respondentId), false );
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// An error partway through the tags, themes or respondents is only
						// printed, so the project is still added below with whatever was read.
						e.printStackTrace();
					}

					dm.addProject( p );
				}
				else
				{
					if ( client != ""  )
					{
						d.setClientName( client );
						p.setClient( d, false );
					}
					if ( description != "" )
					{
						p.setDescription( description, false );
					}

					// Existing projects have their tags, themes and respondents replaced from the
					// response rather than merged with what they held.
					updateTags( p, tagNodes, themeNodes, respondentNodes );
				}
			}
			// A single commit follows the whole loop, in addition to those made inside updateTags.
			// A DOMException skips it and is only printed.
			DataModel.commitData();
		}
		catch ( DOMException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the three new lists, each carrying the project's category name, then clears the
	 * project and re-adds them. A category missing from the response is left empty afterwards.
	 */
	private void updateTags( Project p, NodeList tagNodes, NodeList themeNodes, NodeList respondentNodes )
	{
		Vector<Tag> allTags 			= new Vector<Tag>();
		Vector<Tag> allThemes 			= new Vector<Tag>();
		Vector<Tag> allRespondents 		= new Vector<Tag>();
		
		allTags.addAll( getTagList( tagNodes, p.getTagCategoryName() ) );
		allThemes.addAll( getTagList( themeNodes, p.getThemeCategoryName() ) );
		allRespondents.addAll( getTagList( respondentNodes, p.getRespondentCategoryName() ) );
		
		p.deleteAllThemesAndTags();
		for ( Tag t : allTags )
		{
			p.addTag( t, false );
		}
		for ( Tag t : allThemes )
		{
			p.addTheme( t, false );
		}
		for ( Tag t : allRespondents )
		{
			p.addRespondent( t, false );
		}

		DataModel.commitData();
	}

	/**
	 * Each non-text child becomes a Tag with the given category. A missing name or id child gives
	 * an empty string for that field.
	 */
	private Vector<Tag> getTagList( NodeList tagNodes, String category )
	{
		Vector<Tag> tags = new Vector<Tag>();
		
		if ( tagNodes!=null )
		{
			for ( int tagNum = 0; tagNum < tagNodes.getLength(); tagNum++ )
			{
				if ( tagNodes.item( tagNum ).getNodeType()!= Node.TEXT_NODE )
				{
					NodeList tagList = tagNodes.item( tagNum ).getChildNodes();
					String tagName = getNodeValue( tagList, "name" );
					String tagId = getNodeValue( tagList, "id" );
					Tag t = new Tag( tagName, tagId );
					t.setCategory( category );
					tags.add( t );
				}
			}
		}
		return tags;
	}
	@Override
	public void ResponseSuccess( String response ) 
	{
		parseResponse( response );
	}

	@Override
	public void ResponseFailure( String failureMessage ) 
	{
		// Transport failures are reported with the HTTP layer's message appended.
		sendFailureResult( "Failed to update project - " + failureMessage );
	}
}
