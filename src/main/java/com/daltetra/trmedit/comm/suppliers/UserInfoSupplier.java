package com.daltetra.trmedit.comm.suppliers;

import android.os.AsyncTask;

import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.network.NetworkManager;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.FavouritesLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.data.database.SavedBookingsLoader;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.IDCard;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Journey.Direction;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Occupation;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Schedule;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que gestiona la información de los usuarios, es decir, toda la que no es extraída del WS,
 * los datos almacenados como las búsquedas favoritas y las reservas de usuario almacenadas.
 */

public class UserInfoSupplier {

	/**
	 * Error code that marks a booking number as cancelled as a whole. It is compared against
	 * "errorCodeField" inside the booking's "errorField".
	 */
	public static final int			STATUS_CANCELLED	= 660;

	/**
	 * Obtiene las rutas favoritas del usuario.
	 * 
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void fetchFavouriteRoutes (final CommListener listener) {
		// As with any AsyncTask, the loader call runs off the main thread and the listener is
		// called on the main thread. execute must be called from the main thread.
		AsyncTask<Void, Void, List<BookingSearch>> task = new AsyncTask<Void, Void, List<BookingSearch>>() {

			@Override
			protected List<BookingSearch> doInBackground (Void... params) {
				return FavouritesLoader.getFavouriteBookingSearchList();
			}

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected void onPostExecute (List<BookingSearch> result) {
				if (listener == null) {
					return;
				} else if (result == null) {
					// A null list from the loader is reported as error -1 with no payload.
					listener.onCommError(-1, null);
				} else {
					listener.onCommSuccess(result);
				}
			}

		};
		task.execute();
	}

	/**
	 * Obtiene las rutas favoritas más recientes del usuario.
	 * 
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void fetchRecentFavouriteRoutes (final CommListener listener) {
		AsyncTask<Void, Void, List<BookingSearch>> task = new AsyncTask<Void, Void, List<BookingSearch>>() {

			@Override
			protected List<BookingSearch> doInBackground (Void... params) {
				return FavouritesLoader.getRecentFavouriteBookingSearchList();
			}

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected void onPostExecute (List<BookingSearch> result) {
				if (listener == null) {
					return;
				} else if (result == null) {
					listener.onCommError(-1, null);
				} else {
					listener.onCommSuccess(result);
				}
			}

		};
		task.execute();
	}

	/**
	 * Almacena la búsquedas de reserva indicada como ruta favorita del usuario.
	 * 
	 * @param bookingSearchName El nombre que se le otorga a la ruta favorita.
	 * @param bookingSearch Búsqueda de reservas a añadir.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	private static void storeBookingSearch (String bookingSearchName, BookingSearch bookingSearch, final CommListener listener) {

		// The name is set on the caller's object before the background store, so the caller sees
		// it at once.
		bookingSearch.setName(bookingSearchName);

		AsyncTask<BookingSearch, Void, Void> task = new AsyncTask<BookingSearch, Void, Void>() {

			@Override
			protected Void doInBackground (BookingSearch... params) {
				FavouritesLoader.storeFavouriteRoute(params[0]);
				return null;
			}

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected void onPostExecute (Void result) {
				if (listener == null) {
					return;
				}
				// Success is always reported once the background step returns. There is no error
				// path.
				listener.onCommSuccess(true);
			}

		};
		task.execute(bookingSearch);
	}

	/**
	 * Almacena la búsquedas de la reserva indicada como ruta favorita del usuario.
	 * 
	 * @param bookingSearchName El nombre que se le otorga a la ruta favorita.
	 * @param booking La reserva.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void storeBookingSearch (String bookingSearchName, Booking booking, final CommListener listener) {

		BookingSearch bookingSearch = new BookingSearch(booking);
		bookingSearch.setStoredDate(new Date());

		storeBookingSearch(bookingSearchName, bookingSearch, listener);
	}

	/**
	 * Almacena la búsquedas de la ruta indicada como ruta favorita del usuario.
	 * 
	 * @param bookingSearchName El nombre que se le otorga a la ruta favorita.
	 * @param route La ruta.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void storeBookingSearch (String bookingSearchName, Route route, final CommListener listener) {

		BookingSearch bookingSearch = new BookingSearch();
		bookingSearch.setRoute(Direction.OUTWARD, route);
		// A route-only favourite is always stored as a one-way outward search.
		bookingSearch.setType(BookingSearch.Type.ONE_WAY);
		bookingSearch.setStoredDate(new Date());

		storeBookingSearch(bookingSearchName, bookingSearch, listener);
	}

	/**
	 * Elimina una búsqueda de reservas indicada de las rutas favoritas del usuario.
	 * 
	 * @param bookingSearch Búsqueda de reservas a eliminar.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void removeFavouriteRoute (BookingSearch bookingSearch, final CommListener listener) {
		AsyncTask<BookingSearch, Void, Void> task = new AsyncTask<BookingSearch, Void, Void>() {

			@Override
			protected Void doInBackground (BookingSearch... params) {
				FavouritesLoader.removeFavouriteRoute(params[0]);
				return null;
			}

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected void onPostExecute (Void result) {
				if (listener == null) {
					return;
				}
				listener.onCommSuccess(true);
			}

		};
		task.execute(bookingSearch);
	}

	/**
	 * Busca actualizaciones sobre las reservas almancenas y actualiza su información.
	 * 
	 * @param savedBookings Reservas a actualizar.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void updateSavedBookings (final List<RecordedBooking> savedBookings, final CommListener listener) {
		// The update runs in processResult, so the saved bookings are read and rewritten while the
		// network response is handled. A null result returns the input list unchanged.
		NetworkManager.manager().requestUpdateSavedBookings(savedBookings, new BaseCommListener(listener) {

			@Override
			protected Object processResult (Object result) {
				if (result == null) {
					return savedBookings;
				} else {
					JSONArray bookingData = ((JSONObject) result).optJSONArray("bookingData");
					// The list is a new list, so adding or dropping bookings here leaves the
					// caller's list as it was. The RecordedBooking objects are shared, though, and
					// their locator changes are visible through the caller's list too.
					List<RecordedBooking> bookings = new ArrayList<>(savedBookings);
					for (int i = 0; i < bookingData.length(); i++) {
						try {
							JSONObject data = bookingData.optJSONObject(i);
							String bookingNumber = data.optString("bookingNumber");
							RecordedBooking recordedBooking = null;
							// No break. If several bookings hold this booking number, the last one
							// in the list is the one updated.
							for (RecordedBooking book : bookings) {
								if (book.containsLocator(bookingNumber)) {
									recordedBooking = book;
								}
							}

							// Hay que validar ya que puede no existir en la lista
							if (recordedBooking != null) {
								// Información de la reserva
								JSONObject bookingField = data.optJSONObject("booking");
								if (bookingField != null) {

									// Vemos si el localizador está cancelado en su totalidad
									JSONObject errorField = bookingField.optJSONObject("errorField");
									// A missing "errorField" throws NullPointerException, which
									// the catch below swallows. Only the rest of this entry is
									// skipped; the loop goes on with the next booking number.
									boolean isCancelled = errorField.optInt("errorCodeField") == STATUS_CANCELLED;
									if (isCancelled) {

										Order cancelledOrder = new Order();
										// The suffix gives the cancelled order a number of its
										// own. Orders are removed by number, so it can be stored
										// and removed apart from the original order.
										cancelledOrder.setNumber(bookingNumber + "X-Cancel");
										cancelledOrder.setBooking(recordedBooking.getBooking());

										Locator outward = recordedBooking.getLocator(Direction.OUTWARD, bookingNumber);
										if (outward != null) {
											outward.setCancelled(true);
											cancelledOrder.addLocator(Direction.OUTWARD, outward);
											recordedBooking.removeLocator(Direction.OUTWARD, bookingNumber);
										}

										Locator inward = recordedBooking.getLocator(Direction.RETURN, bookingNumber);
										if (inward != null) {
											inward.setCancelled(true);
											cancelledOrder.addLocator(Direction.RETURN, inward);
											recordedBooking.removeLocator(Direction.RETURN, bookingNumber);
										}

										RecordedBooking cancelledBooking = new RecordedBooking();
										cancelledBooking.addOrder(cancelledOrder);
										bookings.add(cancelledBooking);
										// A null listener makes these stores and removals
										// fire-and-forget: no start, success or error callbacks.
										storeBooking(cancelledBooking, null);

										// La reserva original se guarda si le quedan localizadores, si no se elimina
										if (recordedBooking.hasLocators()) {
											storeBooking(recordedBooking, null);
										} else {
											bookings.remove(recordedBooking);
											removeSavedBooking(recordedBooking, null);
										}

										// A cancelled booking number gets no ancillary, insurance
										// or ticket parsing.
										continue;
									}

									// Comprobamos si ha cambiado la reserva, por si le han añadido algún
									// recorrido de ida o vuelta
									JSONArray journeysArray = bookingField.optJSONObject("bookingField").optJSONArray("journeysField");
									if (journeysArray != null) {

										Booking remoteBooking = new Booking();
										for (int j = 0; j < journeysArray.length(); j++) {
											JSONObject journeyTemp = journeysArray.optJSONObject(j);
											Journey journey = new Journey();
											Route route = JourneyLoader.getRoute(journeyTemp.optString("fromField"),
													journeyTemp.optString("toField"));

											journey.setRoute(route);
											journey.setShip(CommonDataLoader.getShip(journeyTemp.optString("shipCodeField")));
											Passenger.Type.updateLimits(route);

											Date date = JSONUtils.getDate(journeyTemp.optJSONObject("outwardDateField"),
													journeyTemp.optJSONObject("outwardTimeField"));

											Date arriveDate = JSONUtils.getDate(journeyTemp.optJSONObject("arriveDateField"),
													journeyTemp.optJSONObject("arriveTimeField"));

											journey.setSchedule(new Schedule(date, arriveDate));
											// The journey index decides the direction of each
											// remote journey.
											remoteBooking.setJourney(Direction.getDirection(j), journey);
										}

										// Comprobamos que sea diferente al origen
										if (!recordedBooking.getBooking().equalJourneys(remoteBooking)) {

											Order order = new Order();
											order.setNumber(bookingNumber + "X-Journey");
											order.setBooking(remoteBooking);

											// Añadimos el localizador para validarla y parsearla después
											if (recordedBooking.getLocator(Direction.OUTWARD, bookingNumber) != null) {
												// The outward locator is moved, not copied, into the
												// new order, so the new order keeps its tickets.
												order.addLocator(Direction.OUTWARD, recordedBooking.getLocator(Direction.OUTWARD, bookingNumber));
												recordedBooking.removeLocator(Direction.OUTWARD, bookingNumber);
											}

											if (recordedBooking.getLocator(Direction.RETURN, bookingNumber) != null) {
												// The stored return locator is kept only if the
												// remote booking still has a return journey. It is
												// removed from the original booking either way.
												if (remoteBooking.hasJourney(Direction.RETURN)) {
													order.addLocator(Direction.RETURN, recordedBooking.getLocator(Direction.RETURN, bookingNumber));
												}
												recordedBooking.removeLocator(Direction.RETURN, bookingNumber);
											} else if (remoteBooking.hasJourney(Direction.RETURN)) {
												// Si tiene vuelta, añado los localizadores con el mismo código de la
												// ida, para que se muestre correctamente.
												for (Locator locator : order.getLocators(Direction.OUTWARD)) {
													// Only the code is copied. These return locators
													// start with no tickets, and the ticket parsing
													// below fills them in.
													Locator copy = new Locator();
													copy.setCode(locator.getCode());
													order.addLocator(Direction.RETURN, copy);
												}
											}

											RecordedBooking journeyBooking = new RecordedBooking();
											journeyBooking.addOrder(order);
											bookings.add(journeyBooking);
											storeBooking(journeyBooking, null);

											if (recordedBooking.hasLocators()) {
												storeBooking(recordedBooking, null);
											} else {
												bookings.remove(recordedBooking);
												removeSavedBooking(recordedBooking, null);
											}

											// A partir de aquí se actualiza la nueva reserva
											recordedBooking = journeyBooking;
										}
									}
								}

								// Información de los ancillaries
								Map<String, List<Ancillary>> iAncillaries = new HashMap<>();
								Map<String, List<Ancillary>> otherAncillaries = new HashMap<>();
								JSONObject ancillariesField = data.optJSONObject("ancillaries");
								if (ancillariesField != null) {
									JSONObject errorField = ancillariesField.optJSONObject("errorField");
									if (errorField.optInt("errorCode") == 0) {
										JSONArray saleTickets = ancillariesField.optJSONArray("infoSaleTicketsField");
										if (saleTickets != null) {

											for (int j = 0; j < saleTickets.length(); j++) {
												JSONObject ticketTemp = saleTickets.optJSONObject(j);

												// Lista que guardará los ancillaries para luego añadirlos al billete
												// correspondiente
												Map<String, List<Ancillary>> ancillariesTemp = otherAncillaries;
												// Coupon type "I" tickets go to iAncillaries, which
												// are later given to outward tickets. Every other
												// coupon type goes to otherAncillaries, used for
												// return tickets.
												if (ticketTemp.optString("couponTypeField").equals("I")) {
													ancillariesTemp = iAncillaries;
												}

												String ticketNumber = ticketTemp.optString("ticketNumberField");
												List<Ancillary> ancillariesList = new ArrayList<>();

												JSONArray saleAncillaries = ticketTemp.optJSONArray("infoSaleAncillariesField");
												if (saleAncillaries != null) {

													for (int k = 0; k < saleAncillaries.length(); k++) {
														JSONObject ancillaryObject = saleAncillaries.optJSONObject(k);
														Ancillary ancillary = new Ancillary();
														ancillary.setCode(ancillaryObject.optString("ancillaryCodeField"));
														ancillary.setDescription(ancillaryObject.optString("ancillaryCodeField"));
														ancillary.setGroupCode(ancillaryObject.optString("ancillaryGroupCodeField"));
														ancillariesList.add(ancillary);
													}
												}
												// Keyed by ticket number. A repeated ticket number
												// replaces the earlier list.
												ancillariesTemp.put(ticketNumber, ancillariesList);
											}
										}
									}
								}

								// Información de los seguros
								boolean hasInsurance = false;
								// hasInsurance is applied to tickets only when isInsuranceValid is
								// true. When the insurance block is missing or reports an error, a
								// ticket keeps its default insurance value.
								boolean isInsuranceValid = false;
								JSONObject insuranceField = data.optJSONObject("insurance");
								if (insuranceField != null) {
									// Puede que haya algún error con los seguros
									JSONObject errorField = insuranceField.optJSONObject("errorField");
									if (errorField.optInt("errorCodeField") == 0) {
										// Buscamos el campo insuranceField; si no existe, no tiene seguro
										hasInsurance = insuranceField.optJSONObject("insuranceField") != null;
										isInsuranceValid = true;
									}
								}

								// Información de los billetes, los localizadores, etc...
								JSONObject ticketsField = data.optJSONObject("tickets");
								if (ticketsField != null) {
									JSONObject errorField = ticketsField.optJSONObject("errorField");
									if (errorField.optInt("errorCodeField") == 0) {
										// Eliminamos los localizadores, porque se volverán a crear
										recordedBooking.clearLocator(Direction.OUTWARD, bookingNumber);
										recordedBooking.clearLocator(Direction.RETURN, bookingNumber);

										JSONArray ticketsArray = ticketsField.optJSONArray("ticketsField");
										for (int j = 0; j < ticketsArray.length(); j++) {
											JSONObject ticket = ticketsArray.optJSONObject(j);

											// Esto solo cuando llega información de viajes...
											JSONArray journeysArray = ticket.optJSONArray("journeysField");
											if (journeysArray != null) {
												for (int k = 0; k < journeysArray.length(); k++) {
													JSONObject journey = journeysArray.optJSONObject(k);
													Route route = JourneyLoader.getRoute(journey.optString("fromField"),
															journey.optString("toField"));

													// Dependiendo si es este o no, será ida o vuelta
													Direction direction = Direction.RETURN;
													if (route.equals(recordedBooking.getBooking().getJourney(Direction.OUTWARD).getRoute())) {
														direction = Direction.OUTWARD;
													}

													// recordedBooking is reassigned earlier in this
													// method, so the anonymous listener cannot capture
													// it. This final copy holds the booking the
													// advantages are meant for.
													final Booking tempBooking = recordedBooking.getBooking();
													CommonDataSupplier.fetchAdvantages(route, new BaseCommListener() {

														@Override
														public void onCommSuccess (Object result) {
															tempBooking.setAdvantages((Map<String, Group<Advantage>>) result);
														}
													});

													Locator locator = recordedBooking.getLocator(direction, bookingNumber);
													// Tickets for a direction with no locator under this
													// booking number are parsed nowhere and dropped.
													if (locator != null) {

														// Parseamos los datos del billete y lo añadimos al localizador
														Ticket aux = new Ticket();
														aux.setCode(ticket.optString("ticketNumberField"));
														aux.setStatus(Ticket.Status.get(ticket.optString("statusField")));
														// aux is a new Ticket, so aux.hasInsurance() is its
														// default value.
														aux.setInsurance(isInsuranceValid ? hasInsurance : aux.hasInsurance());

														// Las ocupaciones, con todas las cosas que llevan...
														Distribution distribution = new Distribution();
														JSONArray accommodations = journey.optJSONArray("accommodationsField");
														if (accommodations != null) {
															for (int l = 0; l < accommodations.length(); l++) {
																JSONObject accommodationObject = accommodations.optJSONObject(l);

																String code = accommodationObject.optString("codeField");
																String use = accommodationObject.optString("useField");
																String category = accommodationObject.optString("categoryField");

																Accommodation accommodation = new Accommodation();
																accommodation.setCategory(category);
																// The profile is always "G", the same value passed
																// as the last argument of setCode.
																accommodation.setProfile("G");
																accommodation.setType(code);
																accommodation.setUse(use);
																accommodation.setCode(code, use, category, "G");
																accommodation
																		.setDescription(CommonDataLoader.getAccommodationName(accommodation.getCode()));

																Occupation occupation = new Occupation();
																JSONArray passengers = accommodationObject.optJSONArray("passengersField");
																for (int t = 0; t < passengers.length(); t++) {
																	JSONObject passenerObject = passengers.optJSONObject(t);
																	// The passenger limits are refreshed for this route
																	// before each passenger is built.
																	Passenger.Type.updateLimits(route);
																	Passenger passenger = new Passenger();
																	passenger.setName(passenerObject.optString("firstNameField", ""));
																	passenger.setFirstSurname(passenerObject.optString("lastName1Field", ""));
																	passenger.setSecondSurname(passenerObject.optString("lastName2Field", ""));
																	// A passenger with an empty second surname is
																	// flagged as having only a first name.
																	passenger.setHasOnlyFirstName(StringUtils.isEmpty(passenger.getSecondSurname()));
																	passenger.setBirthDate(JSONUtils.getDate(passenerObject.optJSONObject("birthDateField"), null));
																	IDCard idCard = new IDCard();
																	idCard.setReferenceNumber(passenerObject.optString("docNumberField", ""));
																	idCard.setDocumentType(passenerObject.optString("docTypeField", ""));
																	idCard.setExpirationDate(JSONUtils.jsonToDate(passenerObject
																			.optJSONObject("docEndDateField")));
																	passenger.setIdentificationCard(idCard);
																	passenger.setNationality(passenerObject.optString("nacionalityField", ""));
																	passenger.setMunicipality(passenerObject.optString("cityField", ""));
																	passenger.setGender(passenerObject.optString("genderField", ""));
																	occupation.getPassage().addPassenger(passenger);
																}

																// Contamos los pasajeros de cada tipo
																for (Passenger.Type passType : Passenger.Type.values()) {
																	occupation.setPassengerCount(passType, occupation.getPassage()
																			.getPassengers(passType).size());
																}

																JSONArray vehicles = accommodationObject.optJSONArray("vehiclesField");
																for (int t = 0; t < vehicles.length(); t++) {
																	Vehicle vehicle = JSONUtils.getVehicle(vehicles.optJSONObject(t));
																	occupation.getPassage().addVehicle(vehicle);
																}

																// A missing "petsTransportTypeField" or
																// "vehiclesField" throws NullPointerException, so
																// the entry is skipped from here on.
																occupation
																		.setPetCount(
																				PetInfo.Type.CAGE,
																				accommodationObject.optJSONObject("petsTransportTypeField").optInt(
																						"numCagesField"));
																occupation.setPetCount(PetInfo.Type.PET_CARRIER,
																		accommodationObject.optJSONObject("petsTransportTypeField").optInt(
																				"numCarriersField"));

																accommodation.setOccupation(occupation);

																JSONArray advantages = accommodationObject.optJSONArray("advantagesField");
																if (advantages != null) {
																	for (int p = 0; p < advantages.length(); p++) {
																		String adventage = advantages.getString(p);
																		accommodation.addAvantaje(new Advantage(adventage));
																	}
																}
																distribution.addAccommodation(accommodation);
															}
														}

														// Asignamos el billete al localizador
														aux.setDistribution(distribution);
														// Outward tickets take the ancillaries of coupon
														// type "I" and return tickets take the rest. They
														// are matched by ticket number.
														Map<String, List<Ancillary>> ancillariesMap = direction == Direction.OUTWARD ? iAncillaries
																: otherAncillaries;
														if (ancillariesMap.containsKey(aux.getCode())) {
															aux.setAncillaries(ancillariesMap.get(aux.getCode()));
														}
														locator.addTicket(aux);
														// Receiving a ticket re-enables a locator that an
														// earlier update without ticket data had disabled.
														locator.setDisabled(false);
													}
												}
											}
										}
										// The booking is stored only when the tickets block has no
										// error.
										storeBooking(recordedBooking, null);
									}
								} else {
									// Sin información de billetes, los localizadores se marcan como disabled
									if (recordedBooking.getLocator(Direction.OUTWARD, bookingNumber) != null)
										recordedBooking.getLocator(Direction.OUTWARD, bookingNumber).setDisabled(true);
									if (recordedBooking.getLocator(Direction.RETURN, bookingNumber) != null)
										recordedBooking.getLocator(Direction.RETURN, bookingNumber).setDisabled(true);
								}
							}
						} catch (NullPointerException e) {
							// Se produce cuando faltan objetos JSON en la respuesta del WS
							if (Settings.isDebugMode()) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							if (Settings.isDebugMode()) {
								e.printStackTrace();
							}
						}
					}

					// Sorted by RecordedBooking's natural order, including bookings added for
					// cancellations and journey changes.
					Collections.sort(bookings);
					return bookings;
				}
			}
		});
	}

	/**
	 * Obtiene las reservas guardadas del usuario, creando una reserva por cada orden almacenada.
	 * 
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void fetchSavedBookings (final CommListener listener) {
		AsyncTask<Void, Void, List<RecordedBooking>> task = new AsyncTask<Void, Void, List<RecordedBooking>>() {

			@Override
			protected List<RecordedBooking> doInBackground (Void... params) {

				List<Order> orderList = SavedBookingsLoader.getOrderList();

				// Creamos las reservas guardadas
				List<RecordedBooking> result = new ArrayList<>();

				// Each stored order becomes its own RecordedBooking. Orders are never grouped.
				for (Order o : orderList) {
					RecordedBooking temp = new RecordedBooking();
					result.add(temp);
					temp.addOrder(o);
				}

				Collections.sort(result);

				return result;
			}

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected void onPostExecute (List<RecordedBooking> result) {
				if (listener == null) {
					return;
				} else if (result == null) {
					listener.onCommError(-1, null);
				} else {
					listener.onCommSuccess(result);
				}
			}

		};
		task.execute();
	}

	/**
	 * Almacena una reserva.
	 * 
	 * @param recordedBooking Reserva a almacenar.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void storeBooking (RecordedBooking recordedBooking, final CommListener listener) {
		// One background task per order. The listener gets one start callback and one result
		// callback for each order. A booking with no orders gets no callbacks at all.
		final List<Order> orders = recordedBooking.getOrders();

		for (Order order : orders) {
			storeOrder(order, listener);
		}
	}

	/**
	 * Almacena una orden.
	 * 
	 * @param order Orden a almacenar.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void storeOrder (final Order order, final CommListener listener) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground (Void... params) {
				return SavedBookingsLoader.storeOrder(order);
			}

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected void onPostExecute (Boolean result) {
				if (listener == null) {
					return;
				} else if (result) {
					listener.onCommSuccess(result);
				} else {
					listener.onCommError(-1, null);
				}
			}

		};
		task.execute();
	}

	/**
	 * Borra la reserva guardada.
	 * 
	 * @param booking Reserva a borrar.
	 * @param listener Receptor de la respuesta del proceso.
	 */
	public static void removeSavedBooking (RecordedBooking booking, final CommListener listener) {
		AsyncTask<RecordedBooking, Void, Void> task = new AsyncTask<RecordedBooking, Void, Void>() {

			@Override
			protected void onPreExecute () {
				if (listener != null) {
					listener.onCommStart();
				}
			}

			@Override
			protected Void doInBackground (RecordedBooking... params) {
				// Every order of the booking is removed by its number.
				for (Order o : params[0].getOrders()) {
					SavedBookingsLoader.removeOrder(o.getNumber());
				}
				return null;
			}

			@Override
			protected void onPostExecute (Void result) {
				if (listener == null) {
					return;
				}
				listener.onCommSuccess(true);
			}

		};
		task.execute(booking);
	}
}
