-- The example: every function of plugin.calendar in turn. Results reach Lua later, so each next
-- call is made from the listener of the one before.
local calendar = require "plugin.calendar"

local hour, day, week = 60 * 60, 24 * 60 * 60, 7 * 24 * 60 * 60
local monday = 1799053200 -- 2027-01-04 09:00 UTC
local firstId, secondId

-- Prints a value's fields in key order, a table's fields indented under its key.
local function show(value, indent)
	indent = indent or ""
	local keys = {}
	for k in pairs(value) do keys[#keys + 1] = k end
	table.sort(keys, function(a, b) return tostring(a) < tostring(b) end)
	for _, k in ipairs(keys) do
		if type(value[k]) == "table" then
			print(indent .. tostring(k) .. ":")
			show(value[k], indent .. "  ")
		else
			print(indent .. tostring(k) .. " = " .. tostring(value[k]))
		end
	end
end

local function listener(step, nextStep)
	return function(event)
		print("\n== " .. step .. ": event " .. event.name)
		show(event, "  ")
		if nextStep then nextStep(event) end
	end
end

local function mistake()
	calendar.removeEvent{ listener = listener("removeEvent without eventId") }
end

local function readAgain()
	calendar.getEvents{ listener = listener("getEvents after the edit and the removal", mistake),
		startDate = monday - day, endDate = monday + 4 * week }
end

local function remove()
	calendar.removeEvent{ listener = listener("removeEvent " .. secondId, readAgain), eventId = secondId }
end

local function edit()
	calendar.editEvent{ listener = listener("editEvent " .. firstId, remove),
		eventId = firstId, title = "Team sync", alarms = { 5 } }
end

local function read()
	calendar.getEvents{ listener = listener("getEvents of five weeks", edit),
		startDate = monday - day, endDate = monday + 4 * week }
end

local function addSecond(event)
	firstId = event.eventId
	calendar.addEvent{ listener = listener("addEvent", function(e) secondId = e.eventId; read() end),
		title = "Dentist", startDate = monday + day + 5 * hour, endDate = monday + day + 6 * hour, location = "High Street 12" }
end

local function addFirst()
	calendar.addEvent{ listener = listener("addEvent", addSecond),
		title = "Team meeting", startDate = monday, endDate = monday + hour, location = "Room 4",
		alarms = { 10, 60 }, repeatFrequency = "week", repeatEndDate = monday + 3 * week }
end

calendar.getAllCalendars(listener("getAllCalendars", addFirst))
